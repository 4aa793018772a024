/*
 * Every send overload ends in the five-argument form. It builds one Intent, adds only the extras
 * whose inputs are non-null and broadcasts it through the given context.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;
import android.content.Intent;

import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

/**
 * Broadcasts the app's transfer status (the StatusUpdateReceiver action, heard by the launcher's
 * listeners and by the app that drives the launcher): the event id, its text, and the totals of a
 * scan or transfer with the current category's.
 */
public final class MctUpdateBroadcast {

    /**
     * Receivers filter on this exact action string, so changing it cuts off every listener.
     */
    public static final String ACTION = "com.minonia.mct.android.ui.launcher.StatusUpdateReceiver";
    /** The event of a listening source; its text is the port. */
    static final int LISTENING_PORT = 26;

    private MctUpdateBroadcast() {
    }

    /**
     * Passes nulls, so the broadcast carries only the event id, with no description and no totals.
     */
    public static void send(Context context, int eventId) {
        send(context, eventId, null, null, null);
    }

    public static void send(Context context, int eventId, String message) {
        send(context, eventId, null, null, message);
    }

    public static void send(Context context, int eventId, RestoreDetails details, String category, String message) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("MCT_EVENT_ID", eventId);
        if (message != null) {
            intent.putExtra("MCT_EVENT_ID_DSC", message);
        }
        // For the listening event the port text goes out twice, under the description key and
        // under the port key.
        if (eventId == LISTENING_PORT && message != null) {
            intent.putExtra("MCT_EVENT_LISTENING_PORT", message);
        }
        if (category != null) {
            intent.putExtra("MCT_EVENT_CURRENT_CATEGORY", category);
        }
        if (details != null) {
            // Category names are joined with commas and their file counts summed: "photos" with 3
            // files and "music" with 5 give "photos,music" and 8.
            StringBuilder names = new StringBuilder();
            int totalFiles = 0;
            for (ItemCategory each : details.getCategories()) {
                names.append(names.length() > 0 ? "," : "").append(each.getName());
                totalFiles += each.getTotalFiles();
            }
            intent.putExtra("MCT_EVENT_DATA_CATEGORIES", names.toString());
            intent.putExtra("MCT_EVENT_DATA_TOTAL_BYTES", details.getTotalSize());
            intent.putExtra("MCT_EVENT_DATA_COMPLETED_BYTES", details.getTransferredSize());
            intent.putExtra("MCT_EVENT_DATA_TOTAL_FILES", totalFiles);
            intent.putExtra("MCT_EVENT_ETA", String.valueOf(details.getElapsedTime()));
            // The current category is looked up by name; if none is given or none matches, the
            // per-category extras are left out.
            ItemCategory current = category != null ? details.getCategory(category) : null;
            if (current != null) {
                intent.putExtra("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY", current.getTotalBytes());
                intent.putExtra("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY", current.getCompletedBytes());
                intent.putExtra("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY", current.getTotalFiles());
                intent.putExtra("MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY", current.getCompletedFiles());
                intent.putExtra("MCT_EVENT_DATA_ERROR_FILES_CATEGORY", current.getErrorFiles());
            }
        }
        // Any receiver registered for ACTION gets the intent, since no permission is attached.
        context.sendBroadcast(intent);
    }
}
