package com.minonia.mct.android.ui.launcher;

/**
 * Told when the client's inventory selections change, or when the selection no longer fits the
 * free space.
 */
public interface ClientInventoryCallback {

    void onInventoryRefreshed();

    void onInventorySizeChanged(String totalBytes);
}
