/*
 * Sets a 4 by 3 bitmap as the wallpaper through the FakeWallpaperManager shadow and runs
 * WallpaperIO.extract. It then checks that one wallpaper named main comes back, whose pixels
 * decode to the same width and colour.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.minonia.p2p.containers.settings.Wallpaper;
import com.minonia.testing.FakeWallpaperManager;
import com.minonia.testing.NoProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The wallpaper scan reads the phone's home screen wallpaper as the "main" wallpaper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeWallpaperManager.class)
public class WallpaperIOTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static class Recorder extends NoProgress {
        /**
         * Starts at -1 so a missing onCategoryComplete fails the count check.
         */
        long completed = -1;

        /**
         * Fails the test at the point a category error is reported instead of letting it pass
         * unnoticed.
         */
        public void onCategoryError(String category, Exception e) {
            throw new AssertionError(category, e);
        }

        public void onCategoryComplete(String category, long count) {
            completed = count;
        }
    }

    @Test
    public void extractReadsTheHomeScreenWallpaper() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // 0xFFFF0000 is opaque red in ARGB, so the pixel read back must match it exactly.
        bitmap.eraseColor(0xFFFF0000);
        WallpaperManager.getInstance(context).setBitmap(bitmap);

        WallpaperIO wallpaperIO = new WallpaperIO(context);
        Recorder progress = new Recorder();
        wallpaperIO.extract(progress);

        List<Wallpaper> wallpapers = wallpaperIO.getWallpaper().getWallpaperList();
        assertEquals(1, progress.completed);
        assertEquals("main", wallpapers.get(0).getString("name"));
        byte[] pixels = wallpapers.get(0).getBytes("pixels");
        // The stored pixels must be in a format BitmapFactory decodes, since the test reads them
        // back through it.
        Bitmap read = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
        assertEquals(4, read.getWidth());
        assertEquals(0xFFFF0000, read.getPixel(1, 1));
    }
}
