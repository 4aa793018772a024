/*
 * Supplies the summary adapter with icon resource ids, category titles and per-category status
 * messages, keyed by category name.
 */
package com.minonia.mct.ui.adapters;

public interface ContentSummaryAdapter$Callback {
    public int getCompletedIcon();
    public int getPendingIcon();
    public int getCategoryIcon(String category);
    public String getCategoryTitle(String category);
    public String getStatusMessage(String category);
}
