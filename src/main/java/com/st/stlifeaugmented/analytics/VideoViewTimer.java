/*
 * Adds up how long a video is on screen over repeated startTiming/stopTiming pairs and, when the
 * ViewModel is cleared, sends the total in seconds as a "view_item_duration" analytics event with
 * category "video". itemId, itemName and setContext must be set before clearing, since onCleared
 * dereferences the context reference directly.
 */
package com.st.stlifeaugmented.analytics;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

public class VideoViewTimer extends ViewModel {

    public String itemId;
    public String itemName;

    private long startTime;
    private long totalDuration = 0;

    /**
     * A weak reference, so a collected context makes onCleared skip the event instead of keeping
     * the context alive.
     */
    private WeakReference<Context> contextRef;

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    // Sends the accumulated view duration to Analytics
    @Override
    protected void onCleared() {
        super.onCleared();

        Context context = contextRef.get();

        if (context != null) {
            // Float division turns milliseconds into seconds, e.g. 90000 ms gives 90.0.
            float durationInSeconds = (float) totalDuration / 1000;
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "video");
            bundle.putFloat("item_view_duration", durationInSeconds);

            FirebaseAnalytics.getInstance(context)
                    .logEvent("view_item_duration", bundle);
        }
    }

    public void startTiming() {
        startTime = System.currentTimeMillis();
    }

    public void stopTiming() {
        // Elapsed time since the last startTiming is added to the running total; calling this
        // twice without a new start adds the same span again.
        totalDuration += System.currentTimeMillis() - startTime;
    }

}
