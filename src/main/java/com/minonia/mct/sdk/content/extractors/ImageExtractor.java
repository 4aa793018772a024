/*
 * Lists every row of the external images table. With no selection and no excluded folder, only
 * paths that no longer exist are dropped.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.provider.MediaStore;

import com.minonia.util.Log;

/**
 * The photos of the phone ("photos.sync").
 */
public class ImageExtractor extends MediaExtractor {

    public ImageExtractor(Context context, Log log) {
        super(context, log, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null);
    }

    @Override
    public String getCategory() {
        return "photos.sync";
    }
}
