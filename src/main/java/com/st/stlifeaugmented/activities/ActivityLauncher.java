/*
 * Lets callers open another activity by its class, optionally with extras, or with four transition
 * animations and a back-stack flag.
 */
package com.st.stlifeaugmented.activities;

import android.os.Bundle;

public interface ActivityLauncher {
    void startActivity(Class<?> destinationActivity);

    void startActivity(Class<?> destinationActivity, Bundle preserveExtras);

    void startActivity(Class<?> destinationActivity, Bundle preserveExtras, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim, boolean inStack);
}
