package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.provider.MediaStore;

import com.minonia.util.Log;

/**
 * The videos of the phone ("videos.sync"), except those in the app's repository folder.
 */
public class VideoExtractor extends MediaExtractor {

    public VideoExtractor(Context context, String basePath, Log log) {
        super(context, log, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, basePath);
    }

    @Override
    public String getCategory() {
        return "videos.sync";
    }
}
