/*
 * Walks the app from the splash through sign-in to the logout confirmation, and checks two things:
 * cancelling keeps the session, and confirming ends it both on the device and on the portal.
 * Robolectric only records each activity launch, so next() turns the recorded launch into a real,
 * fully set-up activity, and each test follows the screen chain the way the system would.
 * passwordChangeWith() sends a PATCH straight to the portal, whose base URL comes from the
 * portal.url system property, to learn whether a CSRF token is still honoured.
 * TestApp.startPortal() runs before any screen so that the app's requests are answered.
 */
package com.st.stlifeaugmented.entry;

import static com.st.stlifeaugmented.entry.SplashLobbyLoginTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.messaging.FirebaseMessaging;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.TestApp;
import com.st.stlifeaugmented.activities.LoginActivity;
import com.st.stlifeaugmented.activities.MainActivity;
import com.st.stlifeaugmented.activities.OnBoardActivity;
import com.st.stlifeaugmented.activities.SplashActivity;
import com.stintegrity.android.R;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutSessionTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the activity the given one started, as the system would. */
    private static Activity next(Activity from) {
        // A launch can follow a network reply that arrives later, so this polls until the shadow
        // records one. getNextStartedActivity then consumes that entry, so a later call sees the
        // launch after it.
        TestApp.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // Loads the class named in the intent's component and runs create, start and resume
            // with that same intent, so the new activity receives its extras. An unknown class
            // name becomes a test failure.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The portal's answer to a password change sent with this token (403 when the token is no longer valid). */
    private static int passwordChangeWith(String token) throws Exception {
        // The body is an empty JSON object, so the status only shows whether the token gets past
        // the portal's check. The 422 asserted before logout means it was accepted, and 403 means
        // it was refused.
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("portal.url") + "/api/v1/user/7?_format=hal_json"))
                .header("X-CSRF-Token", token).method("PATCH", HttpRequest.BodyPublishers.ofString("{}")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    public void logoutAsksThenEndsTheSession() throws Exception {
        TestApp.startPortal();
        // The splash fetches a token and opens onboarding. The onboarding login button then
        // launches LoginActivity, which TestApp.logIn fills in and submits.
        Activity board = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        board.findViewById(R.id.login).performClick();
        Activity main = next(TestApp.logIn((LoginActivity) next(board), "alice", "Wonder2024"));
        assertTrue(main instanceof MainActivity);
        // This token from the live session is kept so it can be sent again after logout.
        String token = STApp.getCsrfToken();
        assertEquals(422, passwordChangeWith(token));

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4);
        // Changing the bottom navigation item to 4 and clicking both post work to the main looper.
        // Idling runs that work, so the logout button and then the confirmation dialog exist
        // before they are used.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.logout_confirm), dialogText());
        // Cancel must close the dialog and leave the stored user name in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertNull(dialogText());
        assertEquals("alice", STApp.getUserName(app));

        main.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Confirming launches the splash from main. The checks after it show that logout cleared
        // the stored user, dropped the news topic and made the portal refuse the old token.
        Activity splash = next(main);
        assertTrue(splash instanceof SplashActivity);
        assertNull(STApp.getUserName(app));
        assertFalse(FirebaseMessaging.SUBSCRIBED_TOPICS.contains("news"));
        assertEquals(403, passwordChangeWith(token));
        assertNull(dialogText());
        // With no user stored, the splash goes on to onboarding instead of MainActivity.
        assertTrue(next(splash) instanceof OnBoardActivity);
    }

    /** A signed-in list answers 403 for a user the portal no longer knows: out to the splash with logged_out. */
    @Test
    public void sessionEndsWhenPortalForgetsUser() {
        TestApp.startPortal();
        // A user stored only on the device makes the splash open MainActivity. The portal answers
        // that user's list request with 403, and main then hands control back to the splash.
        STApp.setUser(app, "zoe", "99");
        Activity main = next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(main instanceof MainActivity);
        Activity splash = next(main);
        assertTrue(splash instanceof SplashActivity);
        assertNull(STApp.getUserName(app));
        assertEquals(app.getString(R.string.logged_out), dialogText());
        assertTrue(next(splash) instanceof OnBoardActivity);
    }
}
