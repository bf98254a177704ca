/*
 * Covers the entry chain before the main screen: the splash, the onboarding pager with its lobby,
 * and login. The splash tests cover the token fetch, the background service and alarm, and routing
 * by stored user and by network. The package-private helpers are shared with the other entry
 * tests: dialogText() reads the showing alert, started() consumes the next recorded launch, and
 * swipe() feeds a synthetic drag through dispatchTouchEvent and then lets the pager settle on the
 * main looper. Tests that use the portal start it first; splashOffline starts it and stops it
 * again so the splash gets no answers.
 */
package com.st.stlifeaugmented.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;

import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.activities.LoginActivity;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.activities.OnBoardActivity;
import com.st.stlifeaugmented.activities.SignupActivity;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.st.stlifeaugmented.background.SynchronisationService;
import com.stintegrity.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashLobbyLoginTest {

    static String dialogText() {
        // Returns null both when no dialog has been shown and when the latest one is closed, so
        // callers can poll it to wait for an alert or check that one went away. The text comes
        // from the dialog's message view.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void splashFetchesTokenAndOpensOnboarding() {
        TestApp.startPortal();
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // All three splash animations must have started by the end of setup.
        for (int spinner : new int[] {R.id.anim_splash_1, R.id.anim_splash_2, R.id.anim_splash_3}) {
            assertTrue(splash.findViewById(spinner).getAnimation().hasStarted());
        }
        // Setup starts SynchronisationService and schedules an alarm before any network reply
        // arrives.
        assertEquals(SynchronisationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // The token comes back from the portal after setup, so the launch is awaited. A token must
        // be stored by the time onboarding starts.
        TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertNotNull(STApp.getCsrfToken());
        assertEquals(OnBoardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes itself once it has launched the next screen.
        assertTrue(splash.isFinishing());
    }

    /** Signed in: MainActivity with the push extras passed on; sent back expired: the logged_out alert. */
    @Test
    public void splashRoutesSignedInUserWithExtrasAndTellsSessionEnd() {
        TestApp.startPortal();
        Context app = RuntimeEnvironment.getApplication();
        STApp.setUser(app, "alice", "7");
        // The extra named extra_eession_expired makes the splash show logged_out at once. The news
        // and news-list extras must be copied onto the intent for MainActivity.
        Intent launch = new Intent(app, SplashActivity.class).putExtra("news", "3").putExtra("news-list", "true")
                .putExtra("extra_eession_expired", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(app.getString(R.string.logged_out), dialogText());
        TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("news"));
        assertEquals("true", next.getStringExtra("news-list"));
    }

    /** Offline: a first launch stops at need_internet_first_launch; a token from an earlier run goes on at once. */
    @Test
    public void splashOffline() {
        // The portal is stopped right after it starts, so the splash's requests get no answer.
        TestApp.startPortal().stop();
        Context app = RuntimeEnvironment.getApplication();
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.waitFor(() -> dialogText() != null);
        assertEquals(app.getString(R.string.need_internet_first_launch), dialogText());
        // With no token from an earlier run, the splash stays open and launches nothing.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(first.isFinishing());

        // A token stored from an earlier run lets the splash go on without an answer from the
        // portal.
        STApp.setCsrfToken("earlier");
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestApp.waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
        assertEquals(OnBoardActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    /** A reply to a paused splash launches nothing; resumed, it launches the next screen once. */
    @Test
    public void splashLaunchesOnlyWhileResumed() {
        TestApp.startPortal();
        STApp.setCsrfToken("earlier");
        // The splash is paused right after resuming, so the token reply arrives while it is not in
        // the foreground.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create().start().resume().pause();
        // A changed stored token shows the reply was handled. Two seconds of idle then run any
        // delayed tasks, so a launch posted for later would also be caught.
        TestApp.waitFor(() -> !"earlier".equals(STApp.getCsrfToken()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(started(c.get()));

        // Resuming must launch onboarding. The second started() check shows exactly one launch was
        // recorded, even after two more seconds of idle.
        c.resume();
        TestApp.waitFor(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(OnBoardActivity.class.getName(), started(c.get()));
        assertNull(started(c.get()));
    }

    static String started(Activity a) {
        // Consumes the recorded launch, so a second call returns the launch after it, or null.
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** A finger drag across the screen from fromX to toX, then the pager settles. */
    static void swipe(Activity a, float fromX, float toX) {
        // All events share the down time t: ten moves follow 10 ms apart and the up comes at t +
        // 110 ms, all at y 200. From 900 to 100 each move steps 80 px: 820, 740, down to 100.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 10; i++) {
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 200, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, 200, 0));
        // One second of idle lets the pager's settle animation finish, so getCurrentItem reflects
        // the swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Recreated on its second tutorial page, onboarding keeps its four pages and that page's layout. */
    @Test
    public void onboardingSurvivesRecreation() {
        ActivityController<OnBoardActivity> c = Robolectric.buildActivity(OnBoardActivity.class).setup();
        float w = ((ViewPager) c.get().findViewById(R.id.pager)).getWidth();
        // A right-to-left drag across most of the width moves the pager to page 1.
        swipe(c.get(), w * 0.9f, w * 0.1f);
        // recreate() destroys the activity and builds it again from its saved state.
        c.recreate();
        ViewPager pager = c.get().findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Finds the restored page fragment by its tag of the form android:switcher:<pager
        // id>:<position>. Position 1 is the second tutorial page, and its first child holds the
        // title.
        ViewGroup page = (ViewGroup) c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        assertEquals(c.get().getString(R.string.tuto_2_title), ((TextView) page.getChildAt(0)).getText().toString());
    }

    /** First launch: three tutorial pages swiped through to the lobby, where swiping stops; later: the lobby only. */
    @Test
    public void onboardingThenLobby() {
        Activity board = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        ViewPager pager = board.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        float w = pager.getWidth();
        // Three leftward swipes reach pages 1, 2 and 3; the last page is the lobby.
        for (int page = 1; page <= 3; page++) {
            swipe(board, w * 0.9f, w * 0.1f);
            assertEquals(page, pager.getCurrentItem());
        }
        // A swipe back to the right on the lobby leaves the pager on page 3.
        swipe(board, w * 0.1f, w * 0.9f);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("1.8 (3656)", ((TextView) board.findViewById(R.id.version)).getText().toString());

        // A second onboarding in the same test gets a one-page adapter, so having seen the
        // tutorial is remembered between launches.
        Activity again = Robolectric.buildActivity(OnBoardActivity.class).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getAdapter().getCount());
        // Each lobby button launches its own screen. started() consumes each launch, so every
        // check sees only the newest one.
        again.findViewById(R.id.login).performClick();
        assertEquals(LoginActivity.class.getName(), started(again));
        again.findViewById(R.id.register).performClick();
        assertEquals(SignupActivity.class.getName(), started(again));
        again.findViewById(R.id.guest).performClick();
        assertEquals(GuestActivity.class.getName(), started(again));
    }

    @Test
    public void loginStoresSessionAndOpensMain() {
        TestApp.startPortal();
        // The topics are cleared so that the news check below proves this login subscribed.
        FirebaseMessaging.SUBSCRIBED_TOPICS.clear();
        Context app = RuntimeEnvironment.getApplication();
        LoginActivity login = TestApp.logIn("alice", "Wonder2024");
        assertEquals(MainActivity.class.getName(), started(login));
        assertEquals("alice", STApp.getUserName(app));
        assertEquals("7", STApp.getUserId(app));
        assertNotNull(STApp.getCsrfToken());
        assertTrue(FirebaseMessaging.SUBSCRIBED_TOPICS.contains("news"));

        // A name and a password beyond Latin-1 reach the portal as typed.
        assertEquals(MainActivity.class.getName(), started(TestApp.logIn("Łucja & Ola", "Żubr2024")));
        assertEquals("Łucja & Ola", STApp.getUserName(app));
    }

    /** A wrong password: login_failed and no session; an empty field: please_fill_fields, nothing sent. */
    @Test
    public void loginRefusals() {
        TestApp.startPortal();
        Context app = RuntimeEnvironment.getApplication();
        // A wrong password brings an alert and leaves no user stored and no launch recorded.
        LoginActivity login = TestApp.logIn("alice", "wrong");
        assertEquals(app.getString(R.string.login_failed), dialogText());
        assertNull(started(login));
        assertNull(STApp.getUserName(app));

        // Dismissing makes sure the text read next can only come from a new alert.
        ShadowDialog.getLatestDialog().dismiss();
        // An empty password is refused locally with please_fill_fields.
        login = TestApp.logIn("alice", "");
        assertEquals(app.getString(R.string.please_fill_fields), dialogText());
        assertNull(started(login));
    }
}
