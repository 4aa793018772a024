package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;

import com.minonia.mct.sdk.interfaces.ContentProgress;

/**
 * Reads one settings category of the phone for the transfer.
 */
public abstract class SettingsIO {

    protected final Context context;

    protected SettingsIO(Context context) {
        this.context = context;
    }

    /**
     * The settings category read, such as "wifi".
     */
    public abstract String getCategory();

    /**
     * Reads the category, reporting its progress and completion.
     */
    public abstract void extract(ContentProgress progress);
}
