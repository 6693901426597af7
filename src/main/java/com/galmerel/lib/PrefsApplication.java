/*
 * Application subclass that stores itself in a static field when constructed, so static helpers
 * can reach the context and the default shared preferences from anywhere. Each accessor fetches
 * the default SharedPreferences on first use and caches them, which needs the application object
 * to exist already. Writers stage one change in an editor and apply it; readers return fixed
 * defaults (false, 0 or null) for absent keys. String lists are kept as numbered keys, and a
 * stored flag records whether the app has run before.
 */
package com.galmerel.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Application that makes the context available statically
 */
public class PrefsApplication extends Application {

    public static final String RAN_BEFORE_KEY = "ranbefore";
    /**
     * Set by the constructor and returned by getContext; every lazy preferences lookup
     * dereferences it, so a static call made before the application object exists fails.
     */
    private static PrefsApplication instance;
    private static SharedPreferences preferences;
    /**
     * Becomes true when a checkFirstRun call finds no stored flag and is never reset, so it stays
     * true for the rest of the process.
     */
    private static boolean firstRun;

    /**
     * Constructor
     */
    public PrefsApplication() {
        instance = this;
    }

    public static boolean isFirstRun() {
        checkFirstRun();
        return firstRun;
    }

    /**
     * Reads the stored flag, then stores true every time. On a fresh install the first call sets
     * firstRun and returns true; a second call returns false, while isFirstRun keeps returning
     * true because firstRun is not cleared.
     */
    public static boolean checkFirstRun() {
        // Figure out if first run
        boolean ranBefore = getBooleanFlag(RAN_BEFORE_KEY);
        if (!ranBefore) {
            firstRun = true;
        }
        putBoolean(RAN_BEFORE_KEY, true);
        return !ranBefore;
    }

    public static void putInt(String key, int value) {
        if (preferences == null) {
            // Cached after the first lookup so later calls skip it; every static accessor repeats
            // this same check.
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putInt(key, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so readers in this process see the value immediately.
            editor.apply();
        }
    }

    public static void putLong(String key, long value) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public static void putStringList(String key, List<String> list) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            // Clear existing entries
            int count = 0;
            // Walks key-0, key-1, ... until an index is missing, marking each for removal; count
            // is incremented in the condition, hence count - 1 in the body.
            while (preferences.contains(key + "-" + (count++))) {
                editor.remove(key + "-" + (count - 1));
            }

            // Put in all entries
            int index = 0;
            // An editor performs its removals before its puts, so replacing [a,b,c,d,e] with [x,y]
            // leaves key-0=x and key-1=y with key-2 to key-4 gone. A null item is stored as a
            // removal, which cuts the list short when read back.
            for (String item : list) {
                editor.putString(key + "-" + (index++), item);
            }
            editor.apply();
        }
    }

    public static void putBoolean(String key, boolean value) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        return preferences.getBoolean(key, defaultValue);
    }

    public static void putString(String key, String value) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString(key, value);
            editor.apply();
        }
    }

    public static int getInt(String key) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        // Absent keys read as 0, so a stored 0 and a missing key look the same; containsKey tells
        // them apart.
        return preferences.getInt(key, 0);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        String value = getString(key);
        return (value != null) ? value : defaultValue;
    }

    public static long getLong(String key) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        return preferences.getLong(key, 0);
    }

    public static boolean getBooleanFlag(String key) {
        return getBoolean(key, false);
    }

    public static List<String> getStringList(String key) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        // Start with an empty list
        List<String> list = new ArrayList<String>();

        // Get all of the entries. Looking for an index that isn't in there.
        int index = 0;
        String itemKey;
        // Stops at the first missing index, so any entries after a gap are not returned.
        while (preferences.contains(itemKey = (key + "-" + index++))) {
            String item = preferences.getString(itemKey, null);
            list.add(item);
        }
        return list;
    }

    public static boolean containsKey(String key) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }
        return preferences.contains(key);
    }

    public static String getString(String key) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(instance.getApplicationContext());
        }

        return preferences.getString(key, null);
    }

    public static boolean isDebuggable() {
        // Tests the debuggable bit of the application flags; like the other helpers it needs the
        // application to have been created.
        return 0 != ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Retrieves the version code of the current package.
     * 
     * @return the version code, or zero on error.
     */
    public int getVersionCode() {
        int code = 0;
        try {
            code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // Falls back to zero
        }
        return code;
    }

    /**
     * Static method that retrieves the application context.
     * 
     * @return The application context
     */
    public static Context getContext() {
        return instance;
    }

}
