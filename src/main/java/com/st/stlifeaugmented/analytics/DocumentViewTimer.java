/*
 * Adds up how long a document stays on screen across any number of startTiming/stopTiming pairs,
 * then logs the total once, in seconds, as a "view_item_duration" analytics event with category
 * "document" when the ViewModel is cleared. Callers fill itemId and itemName and call setContext
 * before the ViewModel is cleared, because onCleared reads the context reference without a null
 * check on the reference itself.
 */
package com.st.stlifeaugmented.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public class DocumentViewTimer extends ViewModel {

    public String itemId;
    public String itemName;

    private long startTime;
    private long totalDuration = 0;

    /**
     * Held weakly so the ViewModel does not keep the context alive; if it has already been
     * collected, onCleared sends nothing.
     */
    private WeakReference<Context> contextRef;

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    // Sends the accumulated view duration to Analytics
    @Override
    protected void onCleared() {
        super.onCleared();

        Context context = contextRef.get();

        if (context != null) {
            // Converts milliseconds to seconds in floating point, e.g. 2500 ms becomes 2.5.
            float durationInSeconds = (float) totalDuration / 1000;
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "document");
            bundle.putFloat("item_view_duration", durationInSeconds);

            FirebaseAnalytics.getInstance(context)
                    .logEvent("view_item_duration", bundle);
        }
    }

    public void startTiming() {
        startTime = System.currentTimeMillis();
    }

    public void stopTiming() {
        // Adds the wall-clock time since the latest startTiming, so each stop must follow its own
        // start or a span is counted twice.
        totalDuration += System.currentTimeMillis() - startTime;
    }

}
