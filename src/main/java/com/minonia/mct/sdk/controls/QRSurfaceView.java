package com.minonia.mct.sdk.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Camera preview of the QR scanner: each frame the camera gives is decoded with zxing, and the
 * first text found is reported once, which stops the preview.
 */
public class QRSurfaceView extends SurfaceView {

    /** Told the text of the first QR code seen. */
    public interface Callback {
        void onTextDecoded(String text);
    }

    private Callback callback;
    private boolean previewing;

    public QRSurfaceView(Context context) {
        super(context);
    }

    public QRSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the callback and starts the preview. */
    public void setCallback(Callback callback) {
        this.callback = callback;
        restartPreview();
    }

    public void stopPreview() {
        previewing = false;
        QRCamera.close(this);
    }

    public void restartPreview() {
        previewing = true;
        QRCamera.open(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPreview();
        super.onDetachedFromWindow();
    }

    /** One frame from the camera; a frame without a readable code is skipped. */
    void onFrame(Bitmap frame) {
        if (!previewing || callback == null) {
            return;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels))));
        } catch (ReaderException e) {
            return;
        }
        stopPreview();
        callback.onTextDecoded(result.getText());
    }
}
