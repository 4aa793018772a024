/*
 * Carries one transfer status message between the phones and converts it to and from JSON. A
 * message built from a Statuses value alone has no categories, no current category and an eta of
 * 0. toJson writes "status", then "categories" only when set, then "current" and "eta". The
 * JSONObject constructor reads that same form back through the string constructor, which maps the
 * name onto Statuses. Equality compares all four fields.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.common.P2PException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A transfer status message between the phones: the status, and for progress the categories,
 * the current category and the estimated time left in ms.
 */
public class Status implements Serializable {

    /** The states a transfer reports. */
    public enum Statuses {
        none, requesting, started, progress, complete, cancelled, appExit, userFinished
    }

    private final Statuses status;
    private final ItemCategory[] categories;
    private final String currentClass;
    private final long eta;

    /**
     * Status-only message: toJson then writes no "categories" and no "current", and writes 0 as
     * "eta".
     */
    public Status(Statuses status) {
        this.status = status;
        this.categories = null;
        this.currentClass = null;
        this.eta = 0;
    }

    /** @throws P2PException if the status name is none of Statuses */
    public Status(String status, ItemCategory[] categories, String currentClass, long eta) throws P2PException {
        // valueOf needs the exact constant name, so "Progress" or "PROGRESS" fails. The
        // IllegalArgumentException is turned into P2PException so callers handle one checked type.
        try {
            this.status = Statuses.valueOf(status);
        } catch (IllegalArgumentException e) {
            throw new P2PException("Unknown status: " + status);
        }
        this.categories = categories;
        this.currentClass = currentClass;
        this.eta = eta;
    }

    /** Reads the form written by toJson. */
    public Status(JSONObject json) throws JSONException, P2PException {
        // A missing "categories" gives null through optJSONArray, and readCategories keeps it
        // null. A missing "eta" reads as 0 through optLong.
        this(json.getString("status"), readCategories(json.optJSONArray("categories")),
                json.optString("current", null), json.optLong("eta"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status.name());
        // Leaving the key out, rather than writing an empty array, lets a status-only message read
        // back with null categories.
        if (categories != null) {
            JSONArray array = new JSONArray();
            for (ItemCategory category : categories) {
                JSONObject c = new JSONObject();
                c.put("name", category.getName());
                c.put("totalFiles", category.getTotalFiles());
                c.put("completedFiles", category.getCompletedFiles());
                c.put("errorFiles", category.getErrorFiles());
                c.put("totalBytes", category.getTotalBytes());
                c.put("completedBytes", category.getCompletedBytes());
                array.put(c);
            }
            json.put("categories", array);
        }
        // org.json removes a key when it is put with a null value, so a null currentClass leaves
        // "current" out, and the JSON constructor's optString default turns it back into null.
        json.put("current", currentClass);
        json.put("eta", eta);
        return json;
    }

    /**
     * Each element must hold all five counts: getInt and getLong throw JSONException when one is
     * missing. Only "name" may be absent, and then it reads as null.
     */
    private static ItemCategory[] readCategories(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        ItemCategory[] categories = new ItemCategory[array.length()];
        for (int i = 0; i < categories.length; i++) {
            JSONObject c = array.getJSONObject(i);
            categories[i] = new ItemCategory(c.optString("name", null), c.getInt("totalFiles"),
                    c.getInt("completedFiles"), c.getInt("errorFiles"), c.getLong("totalBytes"),
                    c.getLong("completedBytes"));
        }
        return categories;
    }

    public Statuses getStatus() {
        return status;
    }

    public ItemCategory[] getCategories() {
        return categories;
    }

    public String getCurrentClass() {
        return currentClass;
    }

    public long getEta() {
        return eta;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof Status)) {
            return false;
        }
        Status other = (Status) o;
        // Arrays.equals treats two null arrays as equal and otherwise compares element by element
        // with ItemCategory's equals.
        return status == other.status && Arrays.equals(categories, other.categories)
                && Objects.equals(currentClass, other.currentClass)
                && eta == other.eta;
    }

    @Override
    public int hashCode() {
        // The hash uses only the status. Objects that are equal share their status, so this agrees
        // with equals, but progress messages that differ only in counts all fall into one bucket.
        return status == null ? 0 : status.hashCode();
    }
}
