package com.minonia.p2p.containers.settings;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One wallpaper of the settings: its "name" ("main" is the home screen) and its "pixels", the
 * encoded image, carried in JSON as Base64.
 */
public class Wallpaper {

    private final JSONObject json;

    Wallpaper(JSONObject json) {
        this.json = json;
    }

    /** A wallpaper read on this phone. */
    public Wallpaper(String name, byte[] pixels) {
        json = new JSONObject();
        try {
            json.put("name", name);
            json.put("pixels", Base64.encodeToString(pixels, Base64.NO_WRAP));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String name) {
        return json.optString(name);
    }

    public byte[] getBytes(String name) {
        return Base64.decode(json.optString(name), Base64.DEFAULT);
    }

    JSONObject toJson() {
        return json;
    }
}
