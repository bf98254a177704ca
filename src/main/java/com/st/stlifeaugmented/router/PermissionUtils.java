/*
 * Wraps the AndroidX permission calls. requestPermissions asks with a fixed request code, and
 * isPermissionGranted checks one permission and logs the result.
 */
package com.st.stlifeaugmented.router;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static void requestPermissions(Activity activity, String[] permissions) {
        // The activity receives this same code in onRequestPermissionsResult, so a handler there
        // must match it.
        ActivityCompat.requestPermissions(activity, permissions, 21782);
    }

    public static boolean isPermissionGranted(Context context, String name) {
        boolean enabled = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
        Logger.debug("manager.permissions", name + ".enabled " + enabled);
        return enabled;
    }
}
