package com.minonia.mct.android.ui.launcher;

import com.minonia.mct.ui.adapters.MctSelection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's inventory as selections per category key, filled by ClientInventoryReceiver and
 * shown by contentListFragment; its callbacks are told of every change.
 */
public class ClientInventoryDataSet {

    /**
     * The single instance; its monitor guards both the updates and the callback list.
     */
    private static final ClientInventoryDataSet instance = new ClientInventoryDataSet();

    private static final HashMap<String, MctSelection> selections = new HashMap<String, MctSelection>();

    private static final List<ClientInventoryCallback> callbacks = new ArrayList<ClientInventoryCallback>();

    public static ClientInventoryDataSet getInstance() {
        return instance;
    }

    /**
     * Returns the live shared map, not a copy, and reads through it take no lock.
     */
    public static HashMap<String, MctSelection> getSelections() {
        return selections;
    }

    public static void addCallback(ClientInventoryCallback callback) {
        synchronized (instance) {
            callbacks.add(callback);
        }
    }

    public static void removeCallback(ClientInventoryCallback callback) {
        synchronized (instance) {
            callbacks.remove(callback);
        }
    }

    public final synchronized void updateSelections(HashMap<String, MctSelection> updated) {
        // Merges rather than replaces: keys missing from updated keep their earlier selection, so
        // {A, B} updated with {B', C} becomes {A, B', C}.
        for (Map.Entry<String, MctSelection> entry : updated.entrySet()) {
            selections.put(entry.getKey(), entry.getValue());
        }
        // Iterates over a copy, so a callback that adds or removes a callback while being notified
        // does not change the list being walked.
        for (ClientInventoryCallback callback : new ArrayList<ClientInventoryCallback>(callbacks)) {
            callback.onInventoryRefreshed();
        }
    }

    public final synchronized void updateSelection(String key, MctSelection selection) {
        selections.put(key, selection);
        for (ClientInventoryCallback callback : new ArrayList<ClientInventoryCallback>(callbacks)) {
            callback.onInventoryRefreshed();
        }
    }

    /** The total bytes that don't fit, as the status broadcast carried them. */
    public final synchronized void onNotEnoughSpace(String totalBytes) {
        for (ClientInventoryCallback callback : new ArrayList<ClientInventoryCallback>(callbacks)) {
            callback.onInventorySizeChanged(totalBytes);
        }
    }
}
