package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.vallevel.transfer.impl.ContactVcardImpl;

/**
 * Exports every contact of the phone, one vCard per aggregated contact (a ContactVcardImpl that
 * exports all).
 */
public class AggregatedContactsExtractor extends ContactsExtractor {

    public AggregatedContactsExtractor(Context context, ContactVcardImpl contactVcard) {
        super(context, contactVcard);
    }
}
