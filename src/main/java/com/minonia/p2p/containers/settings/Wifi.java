package com.minonia.p2p.containers.settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of the "wifi" settings category: named sound and display values (ringer mode,
 * volumes, tones, screen timeout, font size), kept as a JSON object.
 */
public class Wifi {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public Wifi() {
    }

    Wifi(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, json.get(key));
        }
    }

    public void putInt(String name, int value) {
        values.put(name, value);
    }

    public void putFloat(String name, float value) {
        values.put(name, value);
    }

    public void putString(String name, String value) {
        values.put(name, value);
    }

    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    public float getFloat(String name) {
        return ((Number) values.get(name)).floatValue();
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    JSONObject toJson() {
        return new JSONObject(values);
    }
}
