/*
 * Base for receivers of the video-downloaded broadcast, and buildFilter gives the filter to
 * register a subclass with.
 */
package com.st.stlifeaugmented.receiver;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class VideoDownloadReceiver extends BroadcastReceiver {

    public IntentFilter buildFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_video_downloaded_intent");
        return filter;
    }
}
