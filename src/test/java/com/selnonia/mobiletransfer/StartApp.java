/*
 * Resolves the application's launcher activity through the package manager and walks the chain of
 * screens. Each hop builds the named activity with Robolectric, runs it through setup, and asks
 * AndroidServices.waitForNextScreen for the intent it starts. The loop stops when no intent with a
 * component comes back, or after ten hops. The last activity built is then measured and laid out
 * at 1080 by 1920 pixels, its visible texts are printed depth-first, and its decor view is drawn
 * into an ARGB bitmap.
 */
package com.selnonia.mobiletransfer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonia.testing.AndroidServices;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test suite): starts the manifest's launcher
 * activity inside Robolectric, follows the screens it opens until one stays, then prints the
 * texts that screen shows and writes target/screen.png. Android's part for the app's services is
 * played by AndroidServices; a screen that opens no other within 15 s counts as the one that stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AndroidServices.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Without a launcher entry in the manifest, the method prints a note and returns, so the
        // run still passes.
        if (found.isEmpty()) {
            System.out.println("no launcher activity yet");
            return;
        }
        // Setting the class name gives the intent a component, which the loop needs before its
        // first hop.
        Intent intent = launch.setClassName(launch.getPackage(), found.get(0).activityInfo.name);
        Activity activity = null;
        // The first intent always has a component, so at least one activity is built and activity
        // is not null after the loop.
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 10; hop++) {
            // A class that is not an Activity fails asSubclass with a ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("screen: " + type.getName());
            intent = AndroidServices.waitForNextScreen(activity, 15000);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and children are visited in index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
