package com.minonia.p2p.discovery;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A phone in UDP pairing: its name, a temporary id, its address, the address the pairing is
 * announced to ("switch"), and the port of its p2p server. Sent as JSON.
 */
public class Identity implements Serializable {

    private final String name;
    private final String uuid;
    private final String ip;
    private final String switchName;
    private final int port;

    /** A source announcing its server. */
    public Identity(String name, String uuid, String ip, String switchName, int port) {
        this.name = name;
        this.uuid = uuid;
        this.ip = ip;
        this.switchName = switchName;
        this.port = port;
    }

    /** A target looking for sources. */
    public Identity(String uuid, String ip, String switchName) {
        this(null, uuid, ip, switchName, 0);
    }

    Identity(JSONObject json) {
        this(json.optString("name", null), json.optString("uuid", null), json.optString("ip", null),
                json.optString("switchName", null), json.optInt("port"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("uuid", uuid);
        json.put("ip", ip);
        json.put("switchName", switchName);
        json.put("port", port);
        return json;
    }

    String getUuid() {
        return uuid;
    }

    String getSwitchName() {
        return switchName;
    }
}
