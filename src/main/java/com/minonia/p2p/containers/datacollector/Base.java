package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record of the data collection: named values, sent between the phones as a JSON object and
 * uploaded as one row of its table (the columns of the table pick the values).
 */
public class Base {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value as text, or null when it was never put. */
    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public void setSessionId(String sessionId) {
        put("session_id", sessionId);
    }

    /** Puts every value of the other record into this one. */
    public void putAll(Base other) {
        values.putAll(other.values);
    }

    /** Puts every value of a JSON object into this record. */
    public void read(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.isNull(key) ? null : json.get(key));
        }
    }

    JSONObject json() {
        return new JSONObject(values);
    }

    @Override
    public String toString() {
        return json().toString();
    }
}
