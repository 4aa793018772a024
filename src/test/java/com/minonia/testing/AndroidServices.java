package com.minonia.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.minonia.mct.android.ui.launcher.LauncherIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * Android's part for the app's services, which Robolectric only records: a started service is
 * created and started, a bound one created and handed to the app (use as a shadow:
 * {@code @Config(shadows = AndroidServices.class)}); and the wait for the screens the app opens,
 * also from its own threads and services.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AndroidServices extends ShadowContextImpl {

    /** The app's running services, one per class, as Android keeps them. */
    static final Map<String, Service> services = new HashMap<String, Service>();

    /** Runs the app (its main thread, its started services) until it opens a screen, or gives up. */
    public static Intent waitForNextScreen(Activity activity, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Intent delivered = delivered(started);
                service(delivered).onStartCommand(delivered, 0, 1);
            }
            Intent next = activity == null ? null : shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Runs the app until it opens its next screen, from the activity (or none) or from the
     * application or a service, and opens it; it must be of the class.
     */
    public static <T extends Activity> T openNextScreen(Activity from, Class<T> screen) throws Exception {
        Intent next = null;
        for (long end = System.currentTimeMillis() + 120000; next == null; ) {
            assertTrue("the app opens " + screen.getSimpleName(), System.currentTimeMillis() < end);
            next = waitForNextScreen(from, 200);
            next = next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(screen.getName(), String.valueOf(next.getComponent() == null ? next : next.getComponent().getClassName()));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Drops what a test's app leaves in the process's statics for the next one: the launcher
     * service's transfer in progress, SDK and transfer service, and the local broadcast manager
     * with that app's receivers; so that each test's app starts as a new phone does.
     */
    public static void dropLauncherState() throws Exception {
        Method clear = LauncherIntentService.class.getDeclaredMethod("clearTransferInProgress");
        clear.setAccessible(true);
        clear.invoke(null);
        LauncherIntentService.setMobileContentTransfer(null);
        LauncherIntentService.setTransferServiceRemoteInterface(null);
        LauncherIntentService.setServiceConnection(null);
        Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
    }

    /**
     * Runs work on a thread of its own (the app's blocking calls) while the app's main thread and
     * started services run, as they do beside it on a phone; its result, or what it threw.
     */
    public static <T> T callWhileRunning(Callable<T> work, long millis) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = executor.submit(work);
            long end = System.currentTimeMillis() + millis;
            while (!result.isDone()) {
                if (System.currentTimeMillis() > end) {
                    throw new TimeoutException("still running after " + millis + " ms");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                    Intent delivered = delivered(started);
                    service(delivered).onStartCommand(delivered, 0, 1);
                }
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                return result.get();
            } catch (java.util.concurrent.ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * The intent as Android hands it to a service: a copy made through the system, so its texts
     * are other String objects than the ones the app put in (Robolectric passes the same ones).
     */
    public static Intent delivered(Intent intent) {
        Intent copy = new Intent(intent);
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                if (value instanceof String) {
                    copy.putExtra(key, new String((String) value));
                }
            }
        }
        return copy;
    }

    /** The running service the intent names, created (onCreate) on first use. */
    static Service service(Intent intent) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0)
                        .getComponentInfo().getComponentName();
        Service service = services.get(component.getClassName());
        // a service of an earlier test's app is gone with that app
        if (service == null || service.getApplication() != RuntimeEnvironment.getApplication()) {
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class),
                        intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + component, e);
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /** Binding: the service is created if needed and its binder handed to the app on the main thread. */
    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Service service = service(intent);
                IBinder binder = service.onBind(intent);
                connection.onServiceConnected(new ComponentName(service, service.getClass()), binder);
            }
        });
        return true;
    }
}
