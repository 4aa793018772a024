package com.minonia.p2p.containers.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a phone sent from the source to the target: bookmarks, user dictionary,
 * wallpapers and the "wifi" sound and display records. Its JSON form is the settings file
 * ("settings.sync") and the peer's settings answer.
 */
public class Settings {

    private final JSONArray bookmarks;
    private final JSONArray userDictionary;
    private final WallPapers wallpapers;
    private final Wifis wifis;

    /**
     * Slots 3, 4, 6 and 7 are categories that nothing in the app fills or reads; they are not
     * kept.
     */
    public Settings(JSONArray bookmarks, JSONArray userDictionary, Object slot3, Object slot4,
                    WallPapers wallpapers, Object slot6, Object slot7, Wifis wifis) {
        this.bookmarks = bookmarks;
        this.userDictionary = userDictionary;
        this.wallpapers = wallpapers;
        this.wifis = wifis;
    }

    public Settings(JSONObject json) throws JSONException {
        bookmarks = json.optJSONArray("bookmarks");
        userDictionary = json.optJSONArray("userdictionary");
        wallpapers = json.has("wallpapers") ? new WallPapers(json.getJSONArray("wallpapers")) : null;
        wifis = json.has("wifi") ? new Wifis(json.getJSONArray("wifi")) : null;
    }

    public JSONArray getBookmarks() {
        return bookmarks;
    }

    public JSONArray getUserDictionary() {
        return userDictionary;
    }

    public WallPapers getWallpapers() {
        return wallpapers;
    }

    public Wifis getWifis() {
        return wifis;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("bookmarks", bookmarks);
        json.putOpt("userdictionary", userDictionary);
        json.putOpt("wallpapers", wallpapers == null ? null : wallpapers.toJson());
        json.putOpt("wifi", wifis == null ? null : wifis.toJson());
        return json;
    }
}
