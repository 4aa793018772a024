/*
 * Builds toasts from the injected context without showing them; callers must call show().
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.widget.Toast;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the app's toasts.
 */
@Singleton
public class ToastFactory {

    private final Context context;

    @Inject
    public ToastFactory(Context context) {
        this.context = context;
    }

    public Toast makeText(String text, int duration) {
        // The duration goes straight to Toast, so it should be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        return Toast.makeText(context, text, duration);
    }
}
