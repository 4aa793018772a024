/*
 * Keeps the settings' wallpapers as a list, read from a JSON array with one Wallpaper per element
 * and written back by toJson in list order.
 */
package com.minonia.p2p.containers.settings;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The wallpapers of the settings ("wallpapers" category). */
public class WallPapers {

    private final List<Wallpaper> wallpaperList = new ArrayList<Wallpaper>();

    public WallPapers() {
    }

    WallPapers(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            wallpaperList.add(new Wallpaper(json.getJSONObject(i)));
        }
    }

    /**
     * Returns the live list, not a copy, so wallpapers added through it are written by toJson.
     */
    public List<Wallpaper> getWallpaperList() {
        return wallpaperList;
    }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (Wallpaper wallpaper : wallpaperList) {
            json.put(wallpaper.toJson());
        }
        return json;
    }
}
