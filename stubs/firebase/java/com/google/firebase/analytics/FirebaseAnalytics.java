// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The real library
// needs Google's online service and a google-services project configuration, which can't be
// had here. This one only records what was logged, so a test can read it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {

    /** Every event logged in this process, oldest first. Tests may read or clear it. */
    public static final List<LoggedEvent> LOGGED_EVENTS = new CopyOnWriteArrayList<>();

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Any name is recorded here, even null or one breaking Firebase's naming rules, whereas the
     * real library drops such events.
     */
    public void logEvent(String name, Bundle params) {
        // Copied, as the caller may reuse its Bundle.
        LOGGED_EVENTS.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
    }

    /** One logEvent call: the event name and a copy of its parameters. */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final class Event {
        public static final String VIEW_ITEM = "view_item";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_LOCATION_ID = "item_location_id";

        private Param() {
        }
    }
}
