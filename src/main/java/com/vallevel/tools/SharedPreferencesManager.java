/*
 * Wraps one SharedPreferences file opened in private mode. Getters return the default when the key
 * is absent. Each put, remove and clear opens its own editor and calls apply, so the in-memory
 * values change at once and the disk write happens in the background.
 */
package com.vallevel.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One private preferences file of the SDK. Changes are seen by the getters at once; commit
 * writes them to disk.
 */
public class SharedPreferencesManager
{
    private final SharedPreferences preferences;

    public SharedPreferencesManager(Context context, String fileName)
    {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue)
    {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue)
    {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue)
    {
        return preferences.getLong(key, defValue);
    }

    public void putString(String key, String value)
    {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value)
    {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value)
    {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key)
    {
        preferences.edit().remove(key).apply();
    }

    public void clear()
    {
        preferences.edit().clear().apply();
    }

    /**
     * Returns the result of a synchronous Editor.commit() on a new editor; unlike the apply calls
     * above, it blocks the calling thread until it finishes.
     */
    public boolean commit()
    {
        return preferences.edit().commit();
    }
}
