/*
 * Signs in for real through the test portal, launches the app through SplashActivity and gives the
 * tests short handles on MainActivity's front fragment and its views. Every helper that taps
 * something idles the main looper afterwards, so work the app posts has run before the caller
 * asserts. TestApp.startPortal must come before login, since sign-in talks to that portal.
 */
package com.st.stlifeaugmented.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.*;
import com.stintegrity.android.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the main-tab tests share: a real sign-in, the launch through the splash, and a few taps. */
final class SignedIn {

    /** Signs in through LoginActivity; returns the activity it opened next. */
    static Intent login(String name, String password) {
        // Clears recorded dialogs so that alert() reports only dialogs shown after this sign-in.
        ShadowDialog.reset();
        // getNextStartedActivity removes the intent it returns, so later checks on that activity
        // see only what comes after.
        return shadowOf(TestApp.logIn(name, password)).getNextStartedActivity();
    }

    /** A fresh portal, alice signed in, then the app started from its launcher, which opens MainActivity. */
    static ActivityController<MainActivity> start() {
        TestApp.startPortal();
        // A successful sign-in must go straight to MainActivity.
        assertEquals(MainActivity.class.getName(), login("alice", "Wonder2024").getComponent().getClassName());
        // An empty intent launches the app as from the launcher, with no extras.
        return launch(new Intent());
    }

    /** Starts the splash with these extras and then the MainActivity it opens. */
    static ActivityController<MainActivity> launch(Intent extras) {
        // setup runs the splash through create, start and resume, which is when it decides what to
        // open.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, extras.setClassName("com.stintegrity.android", SplashActivity.class.getName())).setup().get();
        // The splash opens MainActivity asynchronously; peek waits without removing the intent,
        // and the next line takes it.
        TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built from the splash's own intent, so any extras it passes along reach MainActivity.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    static Fragment top(MainActivity main) {
        // The fragment currently shown in frame_layout; null when none is, in which case view()
        // throws.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    static View view(MainActivity main) {
        return top(main).getView();
    }

    static void idle() {
        // Runs every task posted to the main looper so far, including ones posted by those tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(MainActivity main, int id) {
        view(main).findViewById(id).performClick();
        idle();
    }

    /** Taps the bottom bar's i-th item. */
    static void tab(MainActivity main, int i) {
        // Collects every view with this id under the bottom bar in depth-first order and taps the
        // i-th one, so this relies on one such view per tab, in bar order.
        find(main.getBottomNavigation(), R.id.bottom_navigation_container).get(i).performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the latest alert, or null when none shows. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is dismissed; expects the dialog to
        // hold a TextView with id message.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    /**
     * Pre-order walk: a matching parent comes before matching children, and siblings keep their
     * layout order.
     */
    static List<View> find(View v, int id) {
        List<View> out = new ArrayList<>();
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) out.addAll(find(((ViewGroup) v).getChildAt(k), id));
        return out;
    }

    static int resId(android.graphics.drawable.Drawable d) {
        // The resource id Robolectric recorded when the drawable was created, letting tests check
        // which picture was set.
        return shadowOf(d).getCreatedFromResId();
    }

    static int colour(View v) {
        // Throws ClassCastException unless the background is a ColorDrawable, which is why callers
        // that may see another drawable test for it first.
        return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
    }
}
