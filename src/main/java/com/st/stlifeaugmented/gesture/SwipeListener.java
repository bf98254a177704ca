/*
 * Turns touch events on a view into four swipe callbacks. onTouch passes each event to a
 * GestureDetector, and its FlingDetector measures the fling from start point to end point and
 * calls at most one onSwipe method. Subclasses override the callbacks they need.
 */
package com.st.stlifeaugmented.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeListener(Context context) {
        detector = new GestureDetector(context, new FlingDetector());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeRight() {
        // Throws unless overridden.
        throw null;
    }

    public void onSwipeDown() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    private final class FlingDetector extends GestureDetector.SimpleOnGestureListener {

        private final static int SWIPE_MIN_DISTANCE = 100;
        private final static int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onDown(MotionEvent event) {
            // Its result is what onTouch returns for the down event, and true keeps the rest of
            // the gesture coming to this listener.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            try {

                float diffX = 0;
                float diffY = 0;

                // A missing start point counts as the origin, and a missing end point leaves the
                // negated start.
                if (e1 != null) {
                    diffX = e1.getX();
                    diffY = e1.getY();
                }

                if (e2 != null) {
                    diffX = e2.getX() - diffX;
                    diffY = e2.getY() - diffY;
                } else {
                    diffX = -diffX;
                    diffY = -diffY;
                }

                // The longer displacement picks the axis, and a tie goes vertical. From (0,0) to
                // (150,40) at velocityX 300, diffX 150 passes both limits, so onSwipeRight runs.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Both limits are strict, so a move or speed of exactly 100 is ignored.
                    if ((Math.abs(diffX) <= SWIPE_MIN_DISTANCE) || (Math.abs(velocityX) <= SWIPE_THRESHOLD_VELOCITY)) {
                        return result;
                    }

                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }

                    result = true;

                } else {
                    if ((Math.abs(diffY) <= SWIPE_MIN_DISTANCE) || (Math.abs(velocityY) <= SWIPE_THRESHOLD_VELOCITY)) {
                        return result;
                    }

                    // Screen y grows downward, so a positive diffY is a swipe down.
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }

                    result = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
