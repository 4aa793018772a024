package com.minonia.mct.sdk.transfer.dv.operations;

import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * One transfer of a file with the cloud storage: the subclass moves the file and gives the local
 * result, which createFile turns into the File handed back.
 */
public abstract class TransferOperation {

    protected final Log log;
    protected final DvConfiguration configuration;
    protected final CloudAuthHelper authHelper;
    protected final DvApi dvApi;
    protected final ProgressInfo transferProgress = new ProgressInfo(0, 0);
    protected WeakReference<RemoteStorageManager.TransferCallback> callbackReference;

    protected TransferOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi dvApi) {
        this.log = log;
        this.configuration = configuration;
        this.authHelper = authHelper;
        this.dvApi = dvApi;
    }

    /** Transfers the file, telling the callback its progress; null when it did not go through. */
    public final File transfer(File file, RemoteStorageManager.TransferCallback callback)
            throws IOException, AuthenticationException {
        callbackReference = new WeakReference<RemoteStorageManager.TransferCallback>(callback);
        return createFile(download(file, callback));
    }

    protected abstract File createFile(Object source);

    protected abstract Object download(File file, RemoteStorageManager.TransferCallback callback)
            throws IOException, AuthenticationException;

    public abstract void cancelTransfer();
}
