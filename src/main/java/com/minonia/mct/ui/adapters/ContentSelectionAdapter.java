/*
 * Lists MctSelection rows for one category, each with an icon or a scanning spinner, a summary
 * with an inline details link, and either a checkbox or a status icon. Selectable rows with a
 * non-zero count toggle their checked state through the checkbox, while non-selectable rows take a
 * click on the whole row. Both report to the OnItemListener, which also receives taps on the
 * summary link. Totals and item lists are computed by scanning the adapter's items on each call.
 */
package com.minonia.mct.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.minonia.mct.sdk.R;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;

import java.util.ArrayList;

public class ContentSelectionAdapter extends ArrayAdapter {

	private final LayoutInflater inflater;

	private final String category;
	
	/**
	 * Gates updates of the size text in getView; setSizeShown changes it without redrawing rows,
	 * so it takes effect on the next getView.
	 */
	private boolean sizeShown = false;

	final ContentSelectionAdapter$OnItemListener listener;

	/**
	 * Routes ArrayAdapter.add through addSelection so every added item is logged; the object must
	 * be an MctSelection or the cast fails.
	 */
	@Override
	public void add(Object object) {
		addSelection((MctSelection) object);
	}

	public ContentSelectionAdapter(Context context,
			ContentSelectionAdapter$OnItemListener listener, int count, String category) {

		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0);
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		this.category = category;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is reused only when it carries a ViewHolder tag; otherwise a new row is inflated
		// and its views cached in the tag.
		ViewHolder holder = convertView == null || convertView.getTag() == null ? null : (ViewHolder)convertView.getTag();
		if(holder == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.content_selection_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.selection_icon);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.selection_status_icon);
			holder.summary = (TextView) convertView.findViewById(R.id.selection_summary);
			holder.notFoundSummary = (TextView) convertView.findViewById(R.id.selection_not_found_summary);
			holder.sizeInfo = (TextView) convertView.findViewById(R.id.selection_size_info);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.selection_checkbox);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
			// The alternate checkbox drawable is chosen once, when the row is created, by matching
			// the category against a string resource, ignoring case.
			if(category.equalsIgnoreCase(getContext().getResources().getString(R.string.alternate_checkbox_category)))
				holder.checkBox.setButtonDrawable(R.drawable.alternate_checkbox);

			convertView.setTag(holder);
		}

		final MctSelection selection = (MctSelection) getItem(position);
		holder.icon.setImageResource(selection.getIcon());

		//icon and scanning icon
		if(selection.isScanning() && holder.progressBar != null) {
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.INVISIBLE);
		}
		else {
			holder.progressBar.setVisibility(View.INVISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
		}

		// Non-selectable rows get a row-wide click handler, which reports onItemInfoClicked.
		if(!selection.isSelectable()) {
			bindClickAction(convertView, selection);
		}

		else {
			// A recycled row may still carry a row click handler from a non-selectable item, so it
			// is cleared here.
			convertView.setOnClickListener(null);

			// Rows with a zero count cannot be checked: the checkbox is shown unchecked and
			// disabled, and the selection's own checked flag is left as it is.
			if(selection.getCount() > 0) {
				holder.checkBox.setEnabled(true);
				holder.checkBox.setChecked(selection.isChecked());
				bindClickAction(holder.checkBox, selection);
			} else {
				holder.checkBox.setChecked(false);
				holder.checkBox.setEnabled(false);
			}
		}

		// NOT_FOUND selections use a separate summary view; the other summary is hidden so only
		// one shows.
		if(selection.getSelectionType() == MctSelection$SelectionType.NOT_FOUND) {
			bindSummary(holder.notFoundSummary, selection);
			holder.summary.setVisibility(View.GONE);
			holder.notFoundSummary.setVisibility(View.VISIBLE);

		} else {
			bindSummary(holder.summary, selection);
			holder.summary.setVisibility(View.VISIBLE);
			holder.notFoundSummary.setVisibility(View.GONE);
		}

		//size info
		if(holder.sizeInfo.getVisibility() == View.VISIBLE && sizeShown)
			holder.sizeInfo.setText(selection.getSizeTime());
		
		//checkbox and image
		if(selection.isSelectable()) {
			holder.statusIcon.setVisibility(View.INVISIBLE);
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			// Only INFO and TRANSFERRED set a status image. Non-selectable rows hide the checkbox
			// and show the status icon in its place.
			if(selection.getSelectionType() == MctSelection$SelectionType.INFO) {
				holder.statusIcon.setImageResource(R.drawable.ic_selection_info);
			} else if(selection.getSelectionType() == MctSelection$SelectionType.TRANSFERRED) {
				holder.statusIcon.setImageResource(R.drawable.ic_selection_transferred);
			}
			holder.statusIcon.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Selectability is checked at click time: a selectable item flips its checked flag, mirrors it
	 * onto a clicked CheckBox and fires onItemCheckedChanged; otherwise onItemInfoClicked fires.
	 */
	private void bindClickAction(final View v, final MctSelection selection) {

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selection.isSelectable()) {
					selection.setChecked(!selection.isChecked());
					if(v instanceof CheckBox) {
						((CheckBox) v).setChecked(selection.isChecked());
					}
					listener.onItemCheckedChanged(selection);
				} else {
					listener.onItemInfoClicked(selection);
				}
			}
		});
	}

	/**
	 * Text between ## markers in the summary title is drawn in the link color, underlined and
	 * bold, and tapping it calls onItemDetailsClicked; link movement is enabled so the clickable
	 * span receives taps.
	 */
	private void bindSummary(final TextView textView, final MctSelection selection) {

		SpanTokensHelper.enableLinkMovement(textView);

		String text = selection.getSummaryTitle(getContext());
		CharSequence spannable = SpanTokensHelper.applySpansBetweenTokens(text, "##",
				new ForegroundColorSpan(getContext().getResources().getColor(R.color.summary_link)),
				new UnderlineSpan(),
				new StyleSpan(Typeface.BOLD),
				new ClickableSpan() {
					@Override
					public void onClick(View v) {
						listener.onItemDetailsClicked(selection);
					}
				});

		textView.setText(spannable);
	}

	/**
	 * Sums getSize of items that are both selectable and checked; e.g. checked selectable items of
	 * 10 and 20 bytes plus a non-selectable 50-byte item give 30.
	 */
	public final long getSizeInBytes() {
		    Log.d("ContentSelectionAdapter", "getSizeInBytes()");

		    long sizeInBytes = 0;
		    for (int i = 0; i < getCount(); ++i) {
		      MctSelection selection = (MctSelection)getItem(i);

		      Log.d("ContentSelectionAdapter", "getSizeInBytes(): item=" + selection.getName() + ", size=" + selection.getSize() + ", selectable=" + (selection.isSelectable() ? "TRUE" : "FALSE"));

		      if (!selection.isSelectable()) {
		        continue;
		      }
		      sizeInBytes += (selection.isChecked() ? selection.getSize() : 0L);
		    }

		    return sizeInBytes;
	}

	/**
	 * Counts contained entries, not rows: each checked selectable item adds its getCount, so
	 * checked items with counts 3 and 5 give 8.
	 */
	public final int getCheckedCount() {
		    int count = 0;
		    for (int i = 0; i < getCount(); ++i) {
		      MctSelection selection = (MctSelection)getItem(i);
		      if (!selection.isSelectable()) {
		        continue;
		      }
		      count += (selection.isChecked() ? selection.getCount() : 0);
		    }

		    return count;
	}

	/**
	 * Returns every selectable item in adapter order, checked or not; non-selectable items are
	 * skipped.
	 */
	public final ArrayList<MctSelection> getSelectedItems() {
		    Log.d("ContentSelectionAdapter", "getItems()");

		    ArrayList items = new ArrayList();

		    for (int i = 0; i < getCount(); ++i) {
		      MctSelection selection = (MctSelection)getItem(i);

		      Log.d("ContentSelectionAdapter", "getItems(): item=" + selection.getName() + ", size=" + selection.getSize() + ", selectable=" + (selection.isSelectable() ? "TRUE" : "FALSE"));

		      if (!selection.isSelectable()) {
		        continue;
		      }
		      items.add(selection);
		    }

		    return items;
	}

	/**
	 * Copies every item, in adapter order, into a new list.
	 */
	public final ArrayList<MctSelection> getAllItems() {
		    Log.d("ContentSelectionAdapter", "getAllAdapterItems()");

		    ArrayList items = new ArrayList();

		    for (int i = 0; i < getCount(); ++i) {
		      MctSelection selection = (MctSelection)getItem(i);

		      Log.d("ContentSelectionAdapter", "getAllAdapterItems(): item=" + selection.getName() + ", selectable=" + (selection.isSelectable() ? "TRUE" : "NO"));

		      items.add(selection);
		    }

		    return items;
	}

	/**
	 * super.add appends the item and, with ArrayAdapter's default setting, notifies the list of
	 * the change.
	 */
	public final void addSelection(MctSelection selection) {
		super.add(selection);
		    Log.d("ContentSelectionAdapter", "add(): just added item=" + selection.getName() + ", selectable=" + (selection.isSelectable() ? "YES" : "NO"));
	}

	/**
	 * Returns the first item whose key equals the given key, or null when none matches.
	 */
	public final MctSelection findByKey(String key) {
		    MctSelection result = null;
		    for (int i = 0; i < getCount(); ++i) {
		      MctSelection item = (MctSelection)getItem(i);

		      if (item.getKey().equals(key)) {
		        result = item;
		        break;
		      }

		    }

		    return result;
	}
	
	public final void setSizeShown(boolean sizeShown) {
		this.sizeShown = sizeShown;		
	}
}
