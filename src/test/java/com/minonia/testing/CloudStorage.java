package com.minonia.testing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.dv.DvCloudServer;
import com.minonia.mct.android.ui.launcher.DvRemoteStorageManager;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.TMOAuthenticator;
import com.minonia.mct.android.ui.launcher.TMODvConfiguration;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.util.LogImpl;

import java.io.File;
import java.net.BindException;

/**
 * The cloud storage's stand-in, the app's manager for it, a backup of this phone to it as the
 * launcher's cloud pairing runs the source, and the launcher's start for a cloud transfer.
 */
public class CloudStorage {

    /** The stand-in at the app's cloud address, once the port is free (another build on this machine may hold it). */
    public static DvCloudServer start(Context context, File root) throws Exception {
        int port = Uri.parse(context.getString(R.string.dv_server_url)).getPort();
        for (int i = 0; ; i++) {
            try {
                return new DvCloudServer(port, root);
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The app's cloud storage manager, signed in. */
    public static DvRemoteStorageManager manager(Context context, LogImpl log) {
        TMOAuthenticator authenticator = new TMOAuthenticator(log);
        authenticator.setCredentials("access-token", "lcid");
        return new DvRemoteStorageManager(log, new TMODvConfiguration(context), authenticator);
    }

    /** The start of the launcher service by a calling app for the user's cloud transfer, its categories shown. */
    public static Intent launcherStart(Context context, String mode) {
        return new Intent(context, LauncherIntentService.class).putExtra("UI_MODE", "hide")
                .putExtra("TRANSFER_TYPE", "cloud").putExtra("TRANSFER_MODE", mode).putExtra("CATEGORY_SELECTION_MODE", "show")
                .putExtra("ACCESS_TOKEN", "access-token").putExtra("LCID", "lcid");
    }

    /** Scans this phone and uploads the scan through the transfer handler; returns the scan. */
    public static ItemCollection backUp(Context context, LogImpl log, DvRemoteStorageManager cloud) throws Exception {
        Mct mct = Mct.getInstance();
        mct.setUserId("cloud");
        ItemCollection scan = mct.getItemCollection("p2p", new NoProgress());
        cloud.connect();
        cloud.getRepository();
        TransferHandler upload = new TransferHandler(context, log, null, cloud, mct.getMessagesUtil(),
                "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE", 5120, false);
        upload.startRestoreThread(false);
        for (int i = 0; i < 300 && (i < 5 || upload.isRunning()); i++) {
            Thread.sleep(100);
        }
        return scan;
    }
}
