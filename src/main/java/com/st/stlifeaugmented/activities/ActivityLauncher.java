package com.st.stlifeaugmented.activities;

import android.os.Bundle;

/**
 * Navigation by destination class; implementations decide how the activity starts.
 */
public interface ActivityLauncher {
    void startActivity(Class<?> destinationActivity);

    void startActivity(Class<?> destinationActivity, Bundle preserveExtras);

    void startActivityFromBounds(Class<?> destinationActivity, Bundle preserveExtras, int x, int y, int h, int w, boolean overlay);
}
