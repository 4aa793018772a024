package com.minonia.mct.android.ui.launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.minonia.mct.ui.adapters.MctSelection;

/**
 * The rows of contentListFragment: one check box per selection, showing its name and count;
 * checking one sets the selection and tells the listener. Rows still scanning, and selections
 * that can't be transferred, can't be checked.
 */
public class SntContentAdapter extends BaseAdapter {

    /** Told when the user checks or unchecks a row. */
    public interface OnItemListener {

        void onItemCheckedChanged(MctSelection item);
    }

    /** The rows by position; empty slots are shown as nothing. */
    public MctSelection[] items;

    private final Context context;
    private final OnItemListener listener;

    /** The category whose row is shown without a count. */
    private final String alternateCategory;

    public SntContentAdapter(Context context, OnItemListener listener, String alternateCategory) {
        this.context = context;
        this.listener = listener;
        this.alternateCategory = alternateCategory;
    }

    public MctSelection[] getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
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
        CheckBox row = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(context);
        final MctSelection item = items[position];
        row.setOnCheckedChangeListener(null);
        if (item == null) {
            row.setVisibility(View.GONE);
            return row;
        }
        row.setVisibility(View.VISIBLE);
        row.setText(item.getKey().equals(alternateCategory) ? item.getName() : item.getName() + " (" + item.getCount() + ")");
        row.setChecked(item.isChecked());
        row.setEnabled(item.isSelectable() && !item.isScanning());
        row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                item.setChecked(checked);
                listener.onItemCheckedChanged(item);
            }
        });
        return row;
    }
}
