package com.minonia.mct.android.ui.launcher;

/**
 * Implemented by the activity that hosts contentListFragment.
 */
public interface contentListFragment$IContentListSelections {
}
