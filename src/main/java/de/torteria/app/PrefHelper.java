package de.torteria.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same store the settings screen
 * uses.
 */
public class PrefHelper {

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns null when the key is not set.
     */
    public static String readPref(Context context, String key) {
        return readPref(context, key, null);
    }

    public static String readPref(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static boolean readPrefBool(Context context, String key, boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    /**
     * A list preference on the settings screen stores its value as text, so a text value is read
     * as a number too.
     */
    public static int readPrefInt(Context context, String key, int def) {
        SharedPreferences prefs = getPrefs(context);
        try {
            return prefs.getInt(key, def);
        } catch (ClassCastException ex) {
            return Integer.parseInt(prefs.getString(key, Integer.toString(def)));
        }
    }

    /**
     * A key that is not set yet gets the default stored, so the first value stays the choice
     * from then on.
     */
    public static boolean readWritePrefBool(Context context, String key, boolean def) {
        if (!getPrefs(context).contains(key)) {
            writePref(context, key, def);
            return def;
        }
        return readPrefBool(context, key, def);
    }

    /**
     * A null value removes the key.
     */
    public static void writePref(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void writePref(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void writePref(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
