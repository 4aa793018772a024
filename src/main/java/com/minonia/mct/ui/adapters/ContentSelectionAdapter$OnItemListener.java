package com.minonia.mct.ui.adapters;

/**
 * Told by ContentSelectionAdapter when a row's box is ticked or cleared, when a row that can't be
 * chosen is tapped, and when the link in a row's summary is tapped.
 */
public interface ContentSelectionAdapter$OnItemListener {

	void onItemCheckedChanged(MctSelection selection);

	void onItemInfoClicked(MctSelection selection);

	void onItemDetailsClicked(MctSelection selection);
}
