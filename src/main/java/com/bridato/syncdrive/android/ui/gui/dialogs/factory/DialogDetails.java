/*
 * Holds the values a CustomAlertDialog reads when it is built. Everything is fixed at construction
 * except the negative listener, which setNegativeListener can replace. The getters are
 * package-private, so only code in this package reads the details back.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.factory;

import android.content.Context;
import android.content.DialogInterface;

/**
 * What a dialog made by DialogFactory shows: its kind, title, message and buttons (a positive one,
 * and a negative one when it has a text).
 */
public class DialogDetails {

    /** The kind of message; it picks the dialog's icon. */
    public enum MessageType {
        /**
         * The only kind there is; CustomAlertDialog gives it the alert icon.
         */
        WARNING
    }

    private final Context context;
    private final MessageType messageType;
    private final String title;
    private final String message;
    private final String positiveText;
    private final DialogInterface.OnClickListener positiveListener;
    /**
     * Null means no negative button; the short constructor passes null for both this text and its
     * listener.
     */
    private final String negativeText;
    /**
     * Not final so it can be set after the details are made, but only a change made before
     * createDialog reaches the dialog.
     */
    private DialogInterface.OnClickListener negativeListener;

    public DialogDetails(Context context, MessageType messageType, String title, String message,
            String positiveText, DialogInterface.OnClickListener positiveListener) {
        // Both negative values are null here, so the dialog shows the positive button only.
        this(context, messageType, title, message, positiveText, positiveListener, null, null);
    }

    public DialogDetails(Context context, MessageType messageType, String title, String message,
            String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText,
            DialogInterface.OnClickListener negativeListener) {
        this.context = context;
        this.messageType = messageType;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
        this.negativeText = negativeText;
        this.negativeListener = negativeListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    Context getContext() {
        return context;
    }

    MessageType getMessageType() {
        return messageType;
    }

    String getTitle() {
        return title;
    }

    String getMessage() {
        return message;
    }

    String getPositiveText() {
        return positiveText;
    }

    DialogInterface.OnClickListener getPositiveListener() {
        return positiveListener;
    }

    String getNegativeText() {
        return negativeText;
    }

    DialogInterface.OnClickListener getNegativeListener() {
        return negativeListener;
    }
}
