package com.bridato.syncdrive.android.model.nab;

/**
 * A NabResultHandler that also hears the progress of a long NAB call.
 */
public interface NabResultHandlerEx extends NabResultHandler {

    void onNabCallProgress(long done, long total, String message);
}
