/*
 * Receives raw touch events; BaseTopicFragment forwards them to its swipe detector.
 */
package com.st.stlifeaugmented.library;

import android.view.MotionEvent;

public interface TouchListener {

    void handleTouch(MotionEvent event);
}
