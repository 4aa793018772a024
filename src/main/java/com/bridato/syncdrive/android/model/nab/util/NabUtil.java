package com.bridato.syncdrive.android.model.nab.util;

import android.content.Context;
import android.text.TextUtils;

import com.vallevel.tools.SharedPreferencesManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The user's NAB (user directory) state on this phone.
 */
@Singleton
public class NabUtil {

    private final Context context;

    @Inject
    public NabUtil(Context context) {
        this.context = context;
    }

    /** Provisioned once the user directory has given this user its URL ("prefurluser"). */
    public boolean isStateProvisioned() {
        return !TextUtils.isEmpty(new SharedPreferencesManager(context, "userdirectorymanagerprefsfile")
                .getString("prefurluser", null));
    }
}
