package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DCHelper;
import com.minonia.p2p.containers.datacollector.Account;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.util.Log;

/**
 * Uploads this phone's data collection, merged with the other phone's, through DCHelper; keeps the
 * id of the current transfer session and records the subscriber's number.
 */
public class DataCollectorHandler {

    private static String sessionId;

    private final Log log;
    private final String clientId;
    private final String appId;
    private final DataCollection collection;
    private final DataCollection remoteCollection;
    private final Context context;
    private final String ownerId;
    private final String sourceId;
    private final String targetId;
    private final InstrumentationManager instrumentationManager;

    /**
     * The three ids name the upload's owner, source and target to the data-collection server (the
     * app's key, address and secret). The crash helper is not needed: the screens record the last
     * crash in the collection.
     */
    public DataCollectorHandler(Log log, String clientId, String appId, DataCollection collection,
            DataCollection remoteCollection, Context context, String ownerId, String sourceId, String targetId,
            InstrumentationManager instrumentationManager, UncaughtExceptionHelper uncaughtExceptionHelper) {
        this.log = log;
        this.clientId = clientId;
        this.appId = appId;
        this.collection = collection;
        this.remoteCollection = remoteCollection;
        this.context = context;
        this.ownerId = ownerId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.instrumentationManager = instrumentationManager;
    }

    public static void setSessionId(String id) {
        sessionId = id;
    }

    public static String getSessionId() {
        return sessionId;
    }

    /** Uploads on its own thread. */
    public void upload() {
        collection.setAppId(appId);
        if (remoteCollection != null) {
            collection.setRemoteCollection(remoteCollection);
        }
        final MergedCollection merged = new MergedCollection(collection);
        merged.getMetadata().setSessionId(sessionId == null ? "" : sessionId);
        instrumentationManager.tagEvent("DataCollectionUpload");
        new Thread(new Runnable() {
            @Override
            public void run() {
                new DCHelper(context, log, clientId, merged, ownerId, sourceId, targetId).upload();
            }
        }, "DataCollectorHandler").start();
    }

    /** Records the subscriber's number: the one given, or else the phone's own line number. */
    public static void applySubscriberInfo(Activity activity, Account account, String mdn) {
        String number = mdn;
        if (TextUtils.isEmpty(number)) {
            try {
                number = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            } catch (SecurityException e) {
                number = null;
            }
        }
        if (!TextUtils.isEmpty(number)) {
            account.put("mdn", number);
        }
    }
}
