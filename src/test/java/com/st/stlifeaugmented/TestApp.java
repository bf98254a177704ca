package com.st.stlifeaugmented;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import portal.PortalServer;

/**
 * Shared by the tests: a fresh portal stand-in at the address that the "portal.url" property
 * names, Picasso's provider started as the system starts it, and a wait for answers that arrive
 * on the main looper.
 */
public final class TestApp {

    private static PortalServer portal;

    public static PortalServer startPortal() {
        if (portal != null) {
            portal.stop();
        }
        portal = PortalServer.start(URI.create(System.getProperty("portal.url")).getPort(), Paths.get("stubs/portal/data"));
        Robolectric.setupContentProvider(PicassoProvider.class);
        return portal;
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
