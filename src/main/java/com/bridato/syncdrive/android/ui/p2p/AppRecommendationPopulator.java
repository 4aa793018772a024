/*
 * Reads a comma-separated list of package names from the preferences and records it in the data
 * collection. It then opens one market-scheme store page per entry and deletes the preference, so
 * a later start opens nothing. Nothing happens when the preference is null or empty.
 */
package com.bridato.syncdrive.android.ui.p2p;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

/**
 * At the exit of the app, opens the store page of each app the user ticked in the progress
 * screen's recommendations (preference download_app_bundle, comma separated).
 */
public class AppRecommendationPopulator {

    private final Context context;
    private final PreferencesEndPoint preferences;
    private final Log log;
    private final DataCollectionWrapper dataCollectionWrapper;
    private final InstrumentationManager instrumentationManager;

    public AppRecommendationPopulator(Context context, PreferencesEndPoint preferences, Log log,
            DataCollectionWrapper dataCollectionWrapper, InstrumentationManager instrumentationManager,
            UncaughtExceptionHelper uncaughtExceptionHelper) {
        this.context = context;
        this.preferences = preferences;
        this.log = log;
        this.dataCollectionWrapper = dataCollectionWrapper;
        this.instrumentationManager = instrumentationManager;
    }

    public void start() {
        String bundles = preferences.getString("download_app_bundle");
        if (TextUtils.isEmpty(bundles)) {
            return;
        }
        // The whole list is recorded once, before it is split.
        dataCollectionWrapper.getDataCollection().getNpValues().putAdditionalValue("download_app_bundle", bundles);
        // For example, "a,b" gives two entries and two store pages; split drops trailing empty
        // strings, so "a,b," gives the same two.
        for (String bundle : bundles.split(",")) {
            log.debug("AppRecommendationPopulator", "opening the store page of %s", bundle);
            instrumentationManager.tagEvent("download_app");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + bundle));
            // Needed because the stored context need not be an activity, and starting an activity
            // from a non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        // Removed only after every page has been started, so if a start throws, the list stays for
        // the next run.
        preferences.remove("download_app_bundle");
    }
}
