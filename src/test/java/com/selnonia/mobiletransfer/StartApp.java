package com.selnonia.mobiletransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The README's start command (not part of the test suite): starts the manifest's launcher
 * activity inside Robolectric, follows the screens it opens until one stays, then prints the
 * texts that screen shows and writes target/screen.png. It plays Android's part for the app's
 * services (Robolectric only records them): a started service is created and started, a bound one
 * is created and handed to the app; and it waits in real time for screens that the app opens from
 * its own threads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.AndroidServices.class)
public class StartApp {

    /** How long a screen may take to open the next one before it counts as the one that stays. */
    static final long SCREEN_WAIT_MILLIS = 15000;

    /** The app's running services, one per class, as Android keeps them. */
    static final Map<String, Service> services = new HashMap<String, Service>();

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        if (found.isEmpty()) {
            System.out.println("no launcher activity yet");
            return;
        }
        Intent intent = launch.setClassName(launch.getPackage(), found.get(0).activityInfo.name);
        Activity activity = null;
        for (int hop = 0; intent != null && intent.getComponent() != null && hop < 10; hop++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("screen: " + type.getName());
            intent = waitForNextScreen(activity);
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
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /** Runs the app (its main thread, its started services) until it opens a screen, or gives up. */
    static Intent waitForNextScreen(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + SCREEN_WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Intent delivered = delivered(started);
                service(delivered).onStartCommand(delivered, 0, 1);
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The intent as Android hands it to a service: a copy that went through a Parcel. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** The running service the intent names, created (onCreate) on first use. */
    static Service service(Intent intent) throws Exception {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
        Service service = services.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
                    .create().get();
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /** Binding: the service is created if needed and its binder handed to the app on the main thread. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class AndroidServices extends ShadowContextImpl {

        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Service service = service(intent);
                        IBinder binder = service.onBind(intent);
                        connection.onServiceConnected(new ComponentName(service, service.getClass()), binder);
                    } catch (Exception e) {
                        throw new IllegalStateException("cannot bind " + intent, e);
                    }
                }
            });
            return true;
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
