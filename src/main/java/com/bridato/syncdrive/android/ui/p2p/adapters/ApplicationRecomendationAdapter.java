/*
 * The adapter loads two parallel string arrays from resources once, in the constructor, and shows
 * one check box per entry. The row count comes from the bundle list and the labels come from the
 * name list. Both arrays must therefore have the same length and order; a shorter names array
 * makes getItem and getView throw for the extra rows.
 */
package com.bridato.syncdrive.android.ui.p2p.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid of apps the progress screen recommends (arrays recommended_app_bundles and
 * recommended_app_names); each cell is a check box with the app's name.
 */
public class ApplicationRecomendationAdapter extends BaseAdapter {

    /**
     * Both lists are copied into ArrayLists, so callers may change them; entry i of each list
     * describes the same app.
     */
    public final List<String> packageBundles;
    public final List<String> appNames;
    private final LayoutInflater inflater;

    public ApplicationRecomendationAdapter(Context context, Log log, ApiConfigManager apiConfigManager) {
        this.inflater = LayoutInflater.from(context);
        this.packageBundles = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.recommended_app_bundles)));
        this.appNames = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.recommended_app_names)));
        log.debug("ApplicationRecomendationAdapter", "%d apps recommended", packageBundles.size());
    }

    @Override
    public int getCount() {
        // The bundle list alone sets the row count.
        return packageBundles.size();
    }

    @Override
    public Object getItem(int position) {
        return appNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given, and only its label is reset.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.recommended_app_item, parent, false);
        ((CheckBox) view.findViewById(R.id.v)).setText(appNames.get(position));
        return view;
    }
}
