package com.minonia.p2p.containers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Objects;

/**
 * One entry of the inventory: a category file (contacts, messages, call logs, settings) or a
 * media file. The type says how an older peer serves the entry (RemoteStorageManager.TYPE_*).
 */
public class Item {

    String id;
    String name;
    String path;
    String type;
    String status;
    long size;
    int count;
    Date date;
    int errorCount;
    int errorCode;

    /** Reads the form written by toJson; missing fields stay empty. */
    public Item(JSONObject json) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        path = json.optString("path", null);
        type = json.optString("type", null);
        status = json.optString("status", null);
        size = json.optLong("size");
        count = json.optInt("count");
        date = json.has("date") ? new Date(json.getLong("date")) : null;
    }

    /** The JSON form read by Item(JSONObject); null fields are left out. */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("path", path);
        json.put("type", type);
        json.put("status", status);
        json.put("size", size);
        json.put("count", count);
        if (date != null) {
            json.put("date", date.getTime());
        }
        return json;
    }

    /** A media file; the id doubles as name. */
    public Item(String id, String path, String type, String status, long size, Date date) {
        this.id = id;
        this.name = id;
        this.path = path;
        this.type = type;
        this.status = status;
        this.size = size;
        this.date = date;
    }

    /** A category file; the name doubles as id. */
    public Item(String name, String path, String status, long size, int count) {
        this.id = name;
        this.name = name;
        this.path = path;
        this.status = status;
        this.size = size;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public long getSize() {
        return size;
    }

    public int getCount() {
        return count;
    }

    public Date getDate() {
        return date;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Compares the fields that travel in the JSON form. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Item)) {
            return false;
        }
        Item other = (Item) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
                && Objects.equals(path, other.path) && Objects.equals(type, other.type)
                && Objects.equals(status, other.status) && size == other.size && count == other.count
                && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
