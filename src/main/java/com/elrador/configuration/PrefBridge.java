/*
 * Wraps one Android SharedPreferences file, opened in private mode under the given domain name,
 * with typed get and put calls. Reads go straight to the SharedPreferences object, while each
 * write, removal or clear goes through the single Editor made in the constructor and is applied at
 * once, so callers never need to call save themselves.
 */
package com.elrador.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefBridge
{
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    public PrefBridge(Context context, String domain)
    {
        settings = context.getSharedPreferences(domain, Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    /**
     * Returns the key set of the map from getAll, covering the entries stored in this file.
     */
    public Set<String> keys()
    {
        return settings.getAll().keySet();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * get right after a put sees the new value.
     */
    public void save()
    {
        editor.apply();
    }

    public void clear()
    {
        editor.clear();
        save();
    }

    public void put(String key, String val)
    {
        editor.putString(key, val);
        save();
    }

    public String get(String key, String defaultVal)
    {
        return settings.getString(key, defaultVal);
    }

    public void putInt(String key, int val)
    {
        editor.putInt(key, val);
        save();
    }

    public int getInt(String key, int defaultVal)
    {
        return settings.getInt(key, defaultVal);
    }

    public void putBoolean(String key, boolean value)
    {
        editor.putBoolean(key, value);
        save();
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return settings.getBoolean(key, defaultValue);
    }

    public void putLong(String key, long value)
    {
        editor.putLong(key, value);
        save();
    }

    public long getLong(String key, long defaultValue)
    {
        return settings.getLong(key, defaultValue);
    }

    public void remove(String key)
    {
        editor.remove(key);
        save();
    }
}
