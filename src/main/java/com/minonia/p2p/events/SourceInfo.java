/*
 * Holds what a phone tells its peer: ten named string values in a map, plus two JSON arrays of
 * connection and protocol records. Each constructor yields one map entry per KEYS name, whether it
 * reads a JSON object, a JSON string, another SourceInfo or the six basic values. The setters and
 * adders then change the instance, and asJson puts the map and both arrays back into one JSON
 * object. The copy constructor appends the other's elements into this instance's own arrays, so
 * later adds to one leave the other's arrays alone.
 */
package com.minonia.p2p.events;

import com.minonia.p2p.common.P2PJsonException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a phone tells its peer about itself: OS, role, versions, data formats, its network
 * connections and protocols. Exchanged as JSON ("get-source-info").
 */
public class SourceInfo {

    /** The operating systems a peer reports. */
    public enum Os {
        android, ios, windows, blackberry
    }

    /**
     * The JSON constructor reads exactly these names, and optString gives an empty string for any
     * missing one, so getters return "" rather than null for absent fields.
     */
    private static final String[] KEYS = { "os", "role", "appVersion", "contactsVersion",
            "compatibilityVersion", "localPort", "contactsFormat", "messagesFormat",
            "callLogsFormat", "connectionWifiP2PId" };

    private final Map<String, String> values = new LinkedHashMap<String, String>();
    private final JSONArray connections = new JSONArray();
    private final JSONArray protocols = new JSONArray();

    public SourceInfo() {
        this(new JSONObject());
    }

    public SourceInfo(JSONObject json) {
        for (String key : KEYS) {
            values.put(key, json.optString(key));
        }
        // A missing connections or protocols field gives null from optJSONArray, which copy treats
        // as empty.
        copy(json.optJSONArray("connections"), connections);
        copy(json.optJSONArray("protocols"), protocols);
    }

    public SourceInfo(String json) {
        this(parse(json));
    }

    public SourceInfo(SourceInfo other) {
        values.putAll(other.values);
        copy(other.connections, connections);
        copy(other.protocols, protocols);
    }

    public SourceInfo(String os, String role, String appVersion, String contactsVersion,
                      String compatibilityVersion, String localPort) {
        // this() first sets all ten keys to empty strings, so the four not set here (the three
        // formats and connectionWifiP2PId) read back as "".
        this();
        values.put("os", os);
        values.put("role", role);
        values.put("appVersion", appVersion);
        values.put("contactsVersion", contactsVersion);
        values.put("compatibilityVersion", compatibilityVersion);
        values.put("localPort", localPort);
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Only the parse error's message goes into the P2PJsonException.
            throw new P2PJsonException(e.getMessage());
        }
    }

    private static void copy(JSONArray from, JSONArray to) {
        // The null test sits in the loop condition, so a null source copies nothing. Elements are
        // appended as they are, so a connection's JSONObject is shared by both arrays.
        for (int i = 0; from != null && i < from.length(); i++) {
            to.put(from.opt(i));
        }
    }

    public void addConnection(boolean active, String type, String state, String linkSpeed,
                              String ssid, String macAddress, String wifiP2PId) {
        Map<String, Object> connection = new LinkedHashMap<String, Object>();
        connection.put("active", active);
        connection.put("type", type);
        connection.put("state", state);
        connection.put("linkSpeed", linkSpeed);
        connection.put("ssid", ssid);
        connection.put("macAddress", macAddress);
        connection.put("wifiP2PId", wifiP2PId);
        connections.put(new JSONObject(connection));
    }

    public void addProtocol(boolean enabled, String name) {
        Map<String, Object> protocol = new LinkedHashMap<String, Object>();
        protocol.put("enabled", enabled);
        protocol.put("name", name);
        protocols.put(new JSONObject(protocol));
    }

    /**
     * The live arrays are put, so an addConnection or addProtocol after this call also shows in
     * the returned object.
     */
    public JSONObject asJson() throws JSONException {
        JSONObject json = new JSONObject(values);
        json.put("connections", connections);
        json.put("protocols", protocols);
        return json;
    }

    public String getOs() {
        return values.get("os");
    }

    public String getCompatibilityVersion() {
        return values.get("compatibilityVersion");
    }

    public void setCompatibilityVersion(String compatibilityVersion) {
        values.put("compatibilityVersion", compatibilityVersion);
    }

    public String getConnectionWifiP2PId() {
        return values.get("connectionWifiP2PId");
    }

    public void setConnectionWifiP2PId(String wifiP2PId) {
        values.put("connectionWifiP2PId", wifiP2PId);
    }

    public void setContactsFormat(String format) {
        values.put("contactsFormat", format);
    }

    public void setMessagesFormat(String format) {
        values.put("messagesFormat", format);
    }

    public void setCallLogsFormat(String format) {
        values.put("callLogsFormat", format);
    }
}
