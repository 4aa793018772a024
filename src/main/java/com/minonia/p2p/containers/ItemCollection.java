package com.minonia.p2p.containers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The inventory: one standard item per category key (contacts.sync, sms.sync, ...), media items
 * per media category keyed by item id, and free properties. Extraction threads fill it while
 * others read it, so every access is synchronised and lists handed out are copies.
 */
public class ItemCollection {

    final HashMap<String, Item> standardItems = new HashMap<String, Item>();
    final HashMap<String, HashMap<String, Item>> mediaItems = new HashMap<String, HashMap<String, Item>>();
    final Info info = new Info();

    /** Properties of the collection as a whole. */
    public static class Info {
        final Map<String, String> properties = new HashMap<String, String>();

        public Map<String, String> getProperties() {
            return properties;
        }
    }

    public Info getInfo() {
        return info;
    }

    /** The standard items themselves (not a copy); callers may change the map. */
    public synchronized HashMap<String, Item> getItems() {
        return standardItems;
    }

    /** A copy of the media items of the category, or null if it has none. */
    public synchronized HashMap<String, Item> getItems(String category) {
        HashMap<String, Item> items = mediaItems.get(category);
        return items == null ? null : new HashMap<String, Item>(items);
    }

    public synchronized Item getItem(String key) {
        return standardItems.get(key);
    }

    public synchronized void putStandardItem(String key, Item item) {
        standardItems.put(key, item);
    }

    public synchronized void setItemCount(String key, int count) {
        standardItems.get(key).count = count;
    }

    public synchronized List<String> getStandardCategories() {
        return new ArrayList<String>(standardItems.keySet());
    }

    public synchronized void removeStandardCategory(String key) {
        standardItems.remove(key);
    }

    public synchronized void addMediaItem(Item item, String category) {
        HashMap<String, Item> items = mediaItems.get(category);
        if (items == null) {
            items = new HashMap<String, Item>();
            mediaItems.put(category, items);
        }
        items.put(item.getId(), item);
    }

    public synchronized List<String> getMediaCategories() {
        return new ArrayList<String>(mediaItems.keySet());
    }

    public synchronized int getMediaCount(String category) {
        HashMap<String, Item> items = mediaItems.get(category);
        return items == null ? 0 : items.size();
    }

    public synchronized void removeMediaCategory(String category) {
        mediaItems.remove(category);
    }

    /** Standard and media category names. */
    public synchronized String[] getCategories() {
        Set<String> categories = new LinkedHashSet<String>(standardItems.keySet());
        categories.addAll(mediaItems.keySet());
        return categories.toArray(new String[categories.size()]);
    }

    /** Number of items, standard and media. */
    public synchronized int getItemCount() {
        int count = standardItems.size();
        for (HashMap<String, Item> items : mediaItems.values()) {
            count += items.size();
        }
        return count;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (!(o instanceof ItemCollection)) {
            return false;
        }
        ItemCollection other = (ItemCollection) o;
        return standardItems.equals(other.standardItems) && mediaItems.equals(other.mediaItems)
                && info.properties.equals(other.info.properties);
    }

    @Override
    public synchronized int hashCode() {
        return standardItems.keySet().hashCode();
    }
}
