package com.bridato.syncdrive.android.model.transport;

import android.content.res.Resources;

import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The rules for sending the app's data over the phone network.
 */
@Singleton
public class UploadQueueState {

    private final Resources resources;

    @Inject
    public UploadQueueState(Resources resources) {
        this.resources = resources;
    }

    /** Whether roaming counts against sending (the roaming_check_enabled resource). */
    public boolean isRoamingCheckEnabled() {
        return resources.getBoolean(R.bool.roaming_check_enabled);
    }
}
