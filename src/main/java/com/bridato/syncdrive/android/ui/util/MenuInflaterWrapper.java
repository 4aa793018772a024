package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' menu inflater: inflates through the platform's inflater, and puts the menu items
 * that have an icon in the action bar.
 */
public class MenuInflaterWrapper extends MenuInflater {

    private final MenuInflater inflater;

    public MenuInflaterWrapper(Context context, MenuInflater inflater) {
        super(context);
        this.inflater = inflater;
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
        inflater.inflate(menuRes, menu);
    }

    /** Before the menu shows: items with an icon go to the action bar when there is room. */
    public static void a(Activity activity, Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
    }
}
