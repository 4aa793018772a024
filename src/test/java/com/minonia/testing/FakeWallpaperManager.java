package com.minonia.testing;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The phone's wallpaper for tests, in place of Robolectric's ShadowWallpaperManager, which can't
 * load on SDK 35 (it names SDK 36 classes): use with {@code @Config(shadows =
 * FakeWallpaperManager.class)}. Keeps the last system wallpaper set and counts the sets.
 */
@Implements(WallpaperManager.class)
public class FakeWallpaperManager {

    private static Bitmap systemWallpaper;
    private static int systemWallpaperSets;

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            systemWallpaper = fullImage;
            systemWallpaperSets++;
        }
        return 1;
    }

    @Implementation
    protected Drawable getDrawable() {
        return systemWallpaper == null ? null : new BitmapDrawable(Resources.getSystem(), systemWallpaper);
    }

    /** The last system wallpaper set, or null. */
    public static Bitmap getSystemWallpaper() {
        return systemWallpaper;
    }

    /** How many times a system wallpaper was set. */
    public static int getSystemWallpaperSets() {
        return systemWallpaperSets;
    }

    @Resetter
    public static void reset() {
        systemWallpaper = null;
        systemWallpaperSets = 0;
    }
}
