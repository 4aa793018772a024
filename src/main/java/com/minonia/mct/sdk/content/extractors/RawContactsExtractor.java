package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.vallevel.transfer.impl.ContactVcardImpl;

/**
 * Exports the raw contacts of the accounts its ContactVcardImpl's configuration keeps; the
 * contacts of the other accounts are counted as skipped.
 */
public class RawContactsExtractor extends ContactsExtractor {

    public RawContactsExtractor(Context context, ContactVcardImpl contactVcard) {
        super(context, contactVcard);
    }
}
