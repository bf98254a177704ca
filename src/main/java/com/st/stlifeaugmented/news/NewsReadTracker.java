/*
 * Saves and reads the time news was last read, as millisecond text under "last_read_news";
 * getLastReadTime returns 0 when nothing is stored.
 */
package com.st.stlifeaugmented.news;

import android.content.Context;

import com.st.stlifeaugmented.prefs.PreferenceStore;

public class NewsReadTracker {
    public static long getLastReadTime(Context context) {
        String lastReadTime = PreferenceStore.getString(context, "last_read_news");
        if (lastReadTime == null)
            return 0;
        // parseLong throws NumberFormatException if the stored text is not numeric.
        return Long.parseLong(lastReadTime);
    }

    public static void markNewsRead(Context context) {
        String time = String.valueOf(System.currentTimeMillis());
        PreferenceStore.putString(context, "last_read_news", time);
    }
}
