package com.minonia.mct.ui.adapters.helpers;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one content selection row, kept as the row's tag.
 */
public class ViewHolder {
	public ImageView icon;
	public ImageView statusIcon;
	public TextView summary;
	public TextView notFoundSummary;
	public TextView sizeInfo;
	public CheckBox checkBox;
	public ProgressBar progressBar;
}
