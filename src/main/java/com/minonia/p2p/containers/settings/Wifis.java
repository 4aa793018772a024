package com.minonia.p2p.containers.settings;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of the "wifi" settings category, as extracted on the source and restored on the
 * target.
 */
public class Wifis {

    private final List<Wifi> wifiList = new ArrayList<Wifi>();

    public Wifis() {
    }

    Wifis(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            wifiList.add(new Wifi(json.getJSONObject(i)));
        }
    }

    public List<Wifi> getWifiList() {
        return wifiList;
    }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        for (Wifi wifi : wifiList) {
            json.put(wifi.toJson());
        }
        return json;
    }
}
