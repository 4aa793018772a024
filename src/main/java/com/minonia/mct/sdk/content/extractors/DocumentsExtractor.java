/*
 * Lists document files from the MediaStore Files table of the external volume. It selects only
 * rows whose MIME type is one of the listed types, and it excludes no folder.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.provider.MediaStore;

import com.minonia.util.Log;

/**
 * The documents of the phone ("document.sync"): the files of the MediaStore with a PDF, office,
 * RTF or plain text type.
 */
public class DocumentsExtractor extends MediaExtractor {

    /**
     * Each entry binds to one placeholder of the IN clause, so the list must keep exactly nine
     * entries to match the nine question marks.
     */
    private static final String[] MIME_TYPES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/rtf",
            "text/plain"};

    public DocumentsExtractor(Context context, Log log) {
        // A null basePath means no repository folder is left out of the results.
        super(context, log, MediaStore.Files.getContentUri("external"),
                MediaStore.Files.FileColumns.MIME_TYPE + " IN (?,?,?,?,?,?,?,?,?)", MIME_TYPES, null);
    }

    @Override
    public String getCategory() {
        return "document.sync";
    }
}
