package com.minonia.mct.sdk.content.extractors.settings;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.WallPapers;
import com.minonia.p2p.containers.settings.Wallpaper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the home screen wallpaper of the phone ("wallpapers" category, one wallpaper named
 * "main" holding the encoded image), and sets received wallpapers.
 */
public class WallpaperIO extends SettingsIO {

    /**
     * Told how setting each wallpaper ended.
     */
    public interface OperationCallback {
        void onCompleted(Operation operation);
    }

    /**
     * How setting a wallpaper ended.
     */
    public enum Operation {
        SET,
        NOT_SET
    }

    private final WallPapers wallpapers;

    public WallpaperIO(Context context) {
        this(context, new WallPapers());
    }

    public WallpaperIO(Context context, WallPapers wallpapers) {
        super(context);
        this.wallpapers = wallpapers;
    }

    @Override
    public final String getCategory() {
        return "wallpapers";
    }

    public final WallPapers getWallpaper() {
        return wallpapers;
    }

    /**
     * Adds the home screen wallpaper. Without the permission to read it, reports the category
     * error and adds nothing.
     */
    @Override
    public final void extract(ContentProgress progress) {
        byte[] pixels;
        try {
            pixels = readWallpaper(WallpaperManager.getInstance(context));
        } catch (SecurityException e) {
            progress.onCategoryError("wallpapers", e);
            return;
        }
        if (pixels != null) {
            wallpapers.getWallpaperList().add(new Wallpaper("main", pixels));
        }
        progress.onCategoryProgress("wallpapers", new ProgressInfo(1, 1));
        progress.onCategoryComplete("wallpapers", wallpapers.getWallpaperList().size());
    }

    /**
     * The wallpaper's bitmap as PNG; null when the phone has no bitmap wallpaper.
     */
    private static byte[] readWallpaper(WallpaperManager manager) {
        Drawable drawable = manager.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Sets each wallpaper as the phone's wallpaper and tells the callback how it ended.
     */
    public final void apply(OperationCallback callback) {
        WallpaperManager manager = WallpaperManager.getInstance(context);
        for (Wallpaper wallpaper : wallpapers.getWallpaperList()) {
            Operation operation = Operation.NOT_SET;
            byte[] pixels = wallpaper.getBytes("pixels");
            Bitmap bitmap = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
            if (bitmap != null && "main".equals(wallpaper.getString("name"))) {
                try {
                    manager.setBitmap(bitmap);
                    operation = Operation.SET;
                } catch (IOException e) {
                    // reported to the callback as not set
                }
            }
            callback.onCompleted(operation);
        }
    }
}
