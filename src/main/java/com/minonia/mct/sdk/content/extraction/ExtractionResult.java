package com.minonia.mct.sdk.content.extraction;

import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;

/**
 * The inventory of a scan: the extracted items, with the parts of the settings (wallpapers, wifi,
 * bookmarks, user dictionary) listed as categories of their own. Their data travels in the
 * settings file, so they point at it and count no bytes of their own.
 */
public class ExtractionResult {

	private final ItemCollection items;
	private final Settings settings;

	public ExtractionResult(ItemCollection items, Settings settings) {
		this.items = items;
		this.settings = settings;
	}

	/** Adds the settings categories to the items and returns them. */
	public final ItemCollection build() {
		if (settings != null) {
			Item settingsItem = items.getItem("settings.sync");
			String path = settingsItem == null ? "" : settingsItem.getPath();
			if (settings.getWallpapers() != null) {
				add("wallpapers", path, settings.getWallpapers().getWallpaperList().size());
			}
			if (settings.getWifis() != null) {
				add("wifi", path, settings.getWifis().getWifiList().size());
			}
			if (settings.getBookmarks() != null) {
				add("bookmarks", path, settings.getBookmarks().length());
			}
			if (settings.getUserDictionary() != null) {
				add("userdictionary", path, settings.getUserDictionary().length());
			}
		}
		return items;
	}

	private void add(String category, String path, int count) {
		items.putStandardItem(category, new Item(category, path, "pending", 0L, count));
	}
}
