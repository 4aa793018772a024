package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

/**
 * Checks the battery before a transfer: below the minimum level (percent) it warns the user.
 */
public class BatteryLevelManager {

    private final Context context;
    private final int minimumLevel;

    public BatteryLevelManager(Context context, int minimumLevel) {
        this.context = context;
        this.minimumLevel = minimumLevel;
    }

    /**
     * Whether the battery is at the minimum level or above (also when the level is unknown);
     * otherwise shows the warning with the title and message.
     */
    public boolean isLevelSufficient(String title, String message) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return true;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level < 0 || scale <= 0 || level * 100 / scale >= minimumLevel) {
            return true;
        }
        Intent warning = new Intent(context, WarningActivity.class);
        warning.putExtra("TITLE_FULL", title);
        warning.putExtra("BODY_FULL", message);
        warning.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(warning);
        return false;
    }
}
