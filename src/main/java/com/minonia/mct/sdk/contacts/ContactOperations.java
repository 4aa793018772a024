package com.minonia.mct.sdk.contacts;

import android.content.Context;

import com.minonia.util.Log;
import com.vallevel.transfer.server.handler.pim.ContactWriter;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;

/**
 * Restores contacts read from a plain vCard file into the phone, one vCard at a time; a contact
 * whose display name is already on the phone is not written again.
 */
public class ContactOperations {

    /**
     * Told how the restore of each vCard ended; a skipped duplicate tells nothing.
     */
    public interface ContactsRestoreCallback {

        void onError(Exception e);

        void onContactRestored();
    }

    private final Log log;
    private final ContactWriter writer;
    private List<String> existingNames = new ArrayList<String>();

    public ContactOperations(Context context, Log log) {
        this.log = log;
        this.writer = new ContactWriter(context, null);
    }

    public void setExistingNames(List<String> existingNames) {
        this.existingNames = existingNames;
    }

    public void restoreContact(VCard vCard, ContactsRestoreCallback callback) {
        String displayName = ContactWriter.getDisplayName(vCard);
        if (displayName != null && existingNames.contains(displayName)) {
            log.debug("ContactOperations", "restoreContact: %s is already on the phone", displayName);
            return;
        }
        try {
            writer.write(vCard);
            callback.onContactRestored();
        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
