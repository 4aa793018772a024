/*
 * Shows one list row per ItemCategory with a category icon, a label, and either a progress bar or
 * a status icon. All icons and label text come from the Callback, looked up by category name.
 * setItems swaps the array and asks the list to redraw.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.p2p.containers.ItemCategory;

public class ContentProgressAdapter extends BaseAdapter {
	/**
	 * Replaced wholesale by setItems; getCount reads its length, so it must not be null.
	 */
	private ItemCategory[] items;

	private final LayoutInflater inflater;

	private final ContentProgressAdapter$Callback callback;
	
	private Context context;


	public ContentProgressAdapter(ItemCategory[] items, Context context, ContentProgressAdapter$Callback callback) {

		this.callback = callback;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * notifyDataSetChanged makes the list call getView again against the new array.
	 */
	public final void setItems(ItemCategory[] items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemCategory itemCategory = (ItemCategory)getItem(position);
		// Recycled rows are reused directly, so their child views are looked up with findViewById
		// on each call rather than cached.
		final View view = convertView == null ? inflater.inflate(R.layout.content_progress_item, null) : convertView;

		((ImageView)view.findViewById(R.id.category_icon)).setImageResource(callback.getIcon(itemCategory.getName()));
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.progress_bar);

		TextView contentLabelView = (TextView)view.findViewById(R.id.category_label);
		String contentLabel = null;
		// The sync-settings category shows only its label; every other category prefixes its file
		// count, e.g. 12 files labelled Photos gives "12  Photos" with two spaces.
		if(itemCategory.getName().equalsIgnoreCase("settings.sync"))
			contentLabel = String.format("%s", callback.getLabel(itemCategory.getName()));
		else
			contentLabel = String.format("%d  %s", itemCategory.getTotalFiles(), callback.getLabel(itemCategory.getName()));
		contentLabelView.setText(contentLabel);
		ImageView iconView = (ImageView)view.findViewById(R.id.category_status_icon);
		int iconId = 0;

		// Any error file wins over completion. A category with 0 total and 0 completed counts as
		// completed. The progress bar is shown for any category that is not yet completed.
		if(itemCategory.getErrorFiles() > 0) {
			iconId = callback.getErrorIcon();
		}
		else if(itemCategory.getTotalFiles() == itemCategory.getCompletedFiles()) {
			iconId = callback.getCompletedIcon();
			progress.setVisibility(View.GONE);
		}
		else {
			progress.setVisibility(View.VISIBLE);
		}

		// An icon id of 0 means no status icon, so it is hidden; any non-zero icon replaces the
		// progress bar. setImageResource(0) clears an old icon left on a recycled row.
		if(iconId == 0) {
			iconView.setVisibility(View.GONE);
		}
		else {
			iconView.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
		iconView.setImageResource(iconId);

		return view;
	}
}
