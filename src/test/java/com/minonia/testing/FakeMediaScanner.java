package com.minonia.testing;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The phone's media scanner for tests, in place of Robolectric's ShadowMediaScannerConnection,
 * which never calls back: use with {@code @Config(shadows = FakeMediaScanner.class)}. Each file
 * handed to scanFile is reported scanned, with its file URI.
 */
@Implements(MediaScannerConnection.class)
public class FakeMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback != null) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
