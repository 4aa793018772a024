package com.minonia.p2p.containers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The source's feedback values (such as "score") and whether the app has ever crashed. JSON form,
 * as the source sends it: {"values": {key: value}, "appCrashedAtLeastOnce": bool}.
 */
public class FeedbackScore {

    private final Map<String, String> values = new HashMap<String, String>();
    private boolean appCrashedAtLeastOnce;

    public FeedbackScore(JSONObject json) throws JSONException {
        JSONObject jsonValues = json.getJSONObject("values");
        for (Iterator<String> keys = jsonValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, jsonValues.getString(key));
        }
        appCrashedAtLeastOnce = json.getBoolean("appCrashedAtLeastOnce");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("values", new JSONObject(values));
        json.put("appCrashedAtLeastOnce", appCrashedAtLeastOnce);
        return json;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public boolean hasAppCrashedAtLeastOnce() {
        return appCrashedAtLeastOnce;
    }
}
