package com.pelmelix.unitytools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps one string per key in the app's private preferences, so that data survives until Unity
 * is ready to take it.
 */
public class TpPersistedData {
    private static final String PREFS_NAME = "TpPersistedData";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public static String getPersistedString(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    public static void setPersistedString(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk later, so a read right
        // after sees the new value.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * After removal the key reads as "" again.
     */
    public static void clearKey(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }
}
