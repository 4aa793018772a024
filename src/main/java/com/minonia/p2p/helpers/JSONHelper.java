/*
 * Converts an ItemCollection to and from a JSON object with three sections: standard items by key,
 * media items grouped by category and then by id, and the info properties. parseItemCollection is
 * static and needs all three sections, throwing JSONException if one is missing. toJson reads the
 * collection while holding its monitor.
 */
package com.minonia.p2p.helpers;

import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * JSON form of an ItemCollection, as sent between the phones and stored as inventory:
 * {"standard": {key: item}, "media": {category: {id: item}}, "info": {property: value}}.
 */
public class JSONHelper {

    public static ItemCollection parseItemCollection(JSONObject json) throws JSONException {
        ItemCollection items = new ItemCollection();
        JSONObject standard = json.getJSONObject("standard");
        for (Iterator<String> keys = standard.keys(); keys.hasNext(); ) {
            String key = keys.next();
            items.putStandardItem(key, new Item(standard.getJSONObject(key)));
        }
        JSONObject media = json.getJSONObject("media");
        for (Iterator<String> categories = media.keys(); categories.hasNext(); ) {
            String category = categories.next();
            JSONObject categoryItems = media.getJSONObject(category);
            for (Iterator<String> ids = categoryItems.keys(); ids.hasNext(); ) {
                // The media id only locates each item, and addMediaItem receives just the item and
                // its category.
                items.addMediaItem(new Item(categoryItems.getJSONObject(ids.next())), category);
            }
        }
        JSONObject info = json.getJSONObject("info");
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each info value is read as a string and stored under its key in the collection's
            // info properties.
            items.getInfo().getProperties().put(key, info.getString(key));
        }
        return items;
    }

    public JSONObject toJson(ItemCollection items) throws JSONException {
        JSONObject json = new JSONObject();
        // All reads of items happen inside this block, so code that also synchronizes on the
        // collection cannot change it between sections.
        synchronized (items) {
            json.put("standard", itemsToJson(items.getItems()));
            JSONObject media = new JSONObject();
            for (String category : items.getMediaCategories()) {
                media.put(category, itemsToJson(items.getItems(category)));
            }
            json.put("media", media);
            json.put("info", new JSONObject(items.getInfo().getProperties()));
        }
        return json;
    }

    private static JSONObject itemsToJson(Map<String, Item> items) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Item> entry : items.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }
}
