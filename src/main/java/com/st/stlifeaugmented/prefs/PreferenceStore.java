package com.st.stlifeaugmented.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private "quick_data_storage_v3" file. Writes use commit, so they block
 * until stored and return whether storing succeeded.
 */
public class PreferenceStore {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("quick_data_storage_v3", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as null here; getBoolean2 reads them as false.
     */
    public static String getString2(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static boolean putString2(Context context, String key, String value) {
        return getPrefs(context).edit().putString(key, value).commit();
    }

    public static boolean putBoolean2(Context context, String key, boolean z) {
        return getPrefs(context).edit().putBoolean(key, z).commit();
    }

    public static boolean getBoolean2(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void remove2(Context context, String key) {
        getPrefs(context).edit().remove(key).commit();
    }
}
