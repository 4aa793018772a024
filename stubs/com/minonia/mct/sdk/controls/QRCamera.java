package com.minonia.mct.sdk.controls;

import android.graphics.Bitmap;

/**
 * Stand-in for the phone's camera behind QRSurfaceView (a device): it holds a picture in front of
 * the lens and hands it, as a frame, to the view that is previewing.
 */
public final class QRCamera {

    private static QRSurfaceView view;
    private static Bitmap picture;

    private QRCamera() {
    }

    static synchronized void open(QRSurfaceView previewing) {
        view = previewing;
        if (picture != null) {
            deliver(previewing, picture);
        }
    }

    static synchronized void close(QRSurfaceView stopped) {
        if (view == stopped) {
            view = null;
        }
    }

    /** Holds the picture in front of the camera (null takes it away). */
    public static synchronized void show(Bitmap shown) {
        picture = shown;
        if (view != null && shown != null) {
            deliver(view, shown);
        }
    }

    private static void deliver(final QRSurfaceView target, final Bitmap frame) {
        target.post(new Runnable() {
            @Override
            public void run() {
                target.onFrame(frame);
            }
        });
    }
}
