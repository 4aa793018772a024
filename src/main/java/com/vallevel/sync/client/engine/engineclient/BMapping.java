package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The mappings the sync engine keeps between local ids and server ids, one preferences file per
 * PIM type.
 */
public class BMapping
{
    /**
     * Local id to server id, for one PIM type.
     */
    public static Map<String, String> loadMappings(Context context, int pimType)
    {
        SharedPreferences preferences = context.getSharedPreferences("bmapping" + pimType, Context.MODE_PRIVATE);
        Map<String, String> mappings = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
        {
            mappings.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return mappings;
    }

    /**
     * Drops every mapping of one PIM type.
     */
    public static void clearMappings(Context context, int pimType)
    {
        context.getSharedPreferences("bmapping" + pimType, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
