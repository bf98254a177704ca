/*
 * Reads and writes single values in one private SharedPreferences file, fetched again on each
 * call. Writes use commit, so they reach disk before returning and report success as a boolean,
 * while remove drops that result.
 */
package com.st.stlifeaugmented.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences("quick_data_storage_v3", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as null here; getBoolean reads them as false.
     */
    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static boolean putString(Context context, String key, String value) {
        return getPrefs(context).edit().putString(key, value).commit();
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).commit();
    }
}
