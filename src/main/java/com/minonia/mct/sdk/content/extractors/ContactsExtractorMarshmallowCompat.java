package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.minonia.mct.sdk.interfaces.ContentProgress;

/**
 * Stands in for the contacts extractor while the permission to read contacts is denied: it
 * exports nothing and reports the denial as the error of the extraction.
 */
public class ContactsExtractorMarshmallowCompat extends ContactsExtractor {

    public ContactsExtractorMarshmallowCompat(Context context) {
        super(context, null);
    }

    @Override
    public void extract(ContentProgress progress) {
        count = 0;
        skippedCount = 0;
        progress.onError(new SecurityException("Reading contacts is denied"));
    }

    @Override
    public void extractSim(ContentProgress progress) {
        progress.onError(new SecurityException("Reading contacts is denied"));
    }
}
