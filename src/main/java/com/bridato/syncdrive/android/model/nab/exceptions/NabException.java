package com.bridato.syncdrive.android.model.nab.exceptions;

/**
 * A NAB call that failed, with its result code (101: the NAB service can't be connected).
 */
public class NabException extends Exception {

    private int errorCode;

    public NabException(int errorCode) {
        super("NAB error " + errorCode);
        this.errorCode = errorCode;
    }

    public NabException(String message) {
        super(message);
    }

    public NabException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
