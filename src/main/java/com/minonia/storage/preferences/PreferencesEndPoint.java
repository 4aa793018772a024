/*
 * Wraps one SharedPreferences and reads or writes a single value per call, with defaults for keys
 * that hold nothing.
 */
package com.minonia.storage.preferences;

import android.content.SharedPreferences;

/**
 * The app's settings store: reads and writes single values of its SharedPreferences.
 */
public class PreferencesEndPoint {

    private final SharedPreferences preferences;

    public PreferencesEndPoint(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Returns false when the key holds no value.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Returns 0 when the key holds no value; the next overload lets the caller choose that value
     * instead.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /** @return the value, or null if none is stored */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * Each put opens its own editor and applies it. apply() updates the in-memory values at once,
     * writes to disk in the background and reports no failure. Two puts in a row are therefore two
     * separate commits.
     */
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Removing a key that holds nothing leaves the store unchanged.
     */
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
