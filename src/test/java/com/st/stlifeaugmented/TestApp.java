/*
 * Helpers shared by the Robolectric tests. startPortal replaces any running portal server with a
 * new one on the port from the portal.url system property, serving stubs/portal/data, and
 * registers Picasso's content provider. waitFor drives the main looper until a condition holds,
 * which every test that waits on an HTTP answer needs. logIn builds on waitFor: it fills in the
 * login form and waits until either the next activity or an alert dialog appears.
 */
package com.st.stlifeaugmented;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;
import com.st.stlifeaugmented.activities.LoginActivity;
import com.stintegrity.android.R;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * Shared by the tests: a fresh portal stand-in at the address that the "portal.url" property
 * names, Picasso's provider started as the system starts it, content read as Android reads it,
 * a wait for answers that arrive on the main looper, and a sign-in as a user makes it.
 */
public final class TestApp {

    /**
     * Static, so at most one server is running per JVM until the next startPortal stops it.
     */
    private static PortalServer portal;

    static {
        // On Android URLConnection.getContent() hands back the stream whatever the type, which the
        // inline images of rich text rely on; the JDK under Robolectric turns images into AWT
        // sources instead. Set before any test loads content: the JDK keeps the first handler it
        // finds for a type.
        try {
            URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    public static PortalServer startPortal() {
        // Stops the previous server first so the new one can bind the same port.
        if (portal != null) {
            portal.stop();
        }
        // Only the port of portal.url is used, so a value ending in :8080 gives port 8080; if the
        // property is missing, URI.create throws.
        portal = PortalServer.start(URI.create(System.getProperty("portal.url")).getPort(), Paths.get("stubs/portal/data"));
        Robolectric.setupContentProvider(PicassoProvider.class);
        return portal;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline on the wall clock, independent of the looper clock advanced below.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each round moves looper time 50 ms but sleeps only 10 ms, so within the 10 s limit
            // the looper clock can run ahead of real time, up to about fivefold.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real pause lets network threads outside the looper progress before the
                // condition is checked again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the name and password into the login screen and taps login; returns it once the portal has answered. */
    public static LoginActivity logIn(LoginActivity login, String name, String password) {
        ((EditText) login.findViewById(R.id.login_name)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Either outcome ends the wait: a started activity after success, or a dialog showing
        // after a failed login; if neither happens, waitFor fails after 10 s.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return login;
    }

    public static LoginActivity logIn(String name, String password) {
        // Builds a LoginActivity through its full lifecycle; the portal must already be running.
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), name, password);
    }
}
