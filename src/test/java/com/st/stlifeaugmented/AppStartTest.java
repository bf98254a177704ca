/*
 * Checks that the app starts the way the system starts it. The Application must be STApp, and the
 * manifest's launcher intent must resolve to SplashActivity. Building that activity from the
 * launch intent must show its first splash animation view.
 */
package com.st.stlifeaugmented;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.st.stlifeaugmented.activities.SplashActivity;
import com.stintegrity.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The host starts the launcher activity named by the manifest, in the app's Application. */
    @Test
    @SuppressWarnings("unchecked")
    public void launcherIsTheSplashAndShowsItsLayout() throws Exception {
        // A fresh portal for this test; TestApp stops any server left running by an earlier one.
        TestApp.startPortal();
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof STApp);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Taken from the package manager instead of naming SplashActivity directly, so if the
        // manifest names another launcher the assertion below fails.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(SplashActivity.class, launcher);

        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        assertNotNull(splash.findViewById(R.id.anim_splash_1));
        assertTrue(splash.findViewById(R.id.anim_splash_1).isShown());
    }
}
