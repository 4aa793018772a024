package com.minonia.mct.sdk.content.extractors;

import android.content.Context;
import android.provider.MediaStore;

import com.minonia.util.Log;

/**
 * The music of the phone ("music.sync"): audio files marked as music (not ringtones, alarms or
 * recordings), except those in the app's repository folder.
 */
public class MusicExtractor extends MediaExtractor {

    public MusicExtractor(Context context, String basePath, Log log) {
        super(context, log, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.IS_MUSIC + "<>?", new String[]{"0"}, basePath);
    }

    @Override
    public String getCategory() {
        return "music.sync";
    }
}
