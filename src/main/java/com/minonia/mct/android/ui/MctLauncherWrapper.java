package com.minonia.mct.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;

import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.StatusObserver;
import com.minonia.mct.android.ui.launcher.StatusUpdateReceiver;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.p2p.utilities.QRCode;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The Class MctLauncherWrapper.
 */
public class MctLauncherWrapper implements StatusObserver {

    /** The instance. */
    private static MctLauncherWrapper instance = new MctLauncherWrapper();

    /**
     * Gets the single instance of MctLauncherWrapper.
     * 
     * @param context
     *            the context
     * @return single instance of MctLauncherWrapper
     */
    public static MctLauncherWrapper getInstance(Context context) {
        // Every call overwrites the static context shared by all callers. startTransfer,
        // stopTransfer and sendCommandBroadcast read appContext, so this overload must run before
        // any of them.
        appContext = context;
        return instance;
    }

    /**
     * Gets the instance.
     * 
     * @return the instance
     */
    public static MctLauncherWrapper getInstance() {
        return instance;
    }

    /** The status receiver. */
    StatusUpdateReceiver statusReceiver;

    /** Whether the status receiver is registered. */
    private boolean statusReceiverRegistered;

    /** The looper thread for status updates. */
    private HandlerThread handlerThread;

    /** The log tag. */
    private static final String logTag = MctLauncherWrapper.class
            .getSimpleName();

    /** The started. */
    private boolean started;

    /** The app context. */
    static Context appContext;

    /** The state. */
    private int state;

    /** The idle state. */
    public int idleState = 1;

    /** The active state. */
    public int activeState = 2;

    /** The pairstring. */
    private String pairCode = null;

    /** The port. */
    private int serverPort = 0;

    /** The log. */
    protected Log log;

    /**
     * Gets the pairstring.
     * 
     * @return the pairstring
     */
    public final String getPairCode() {
        // Set once in the constructor. It stays the same for every transfer in the process.
        return pairCode;
    }

    /**
     * Gets the port.
     * 
     * @return the port
     */
    public final int getServerPort() {
        // Stays 0 until a status 26 update carrying MCT_EVENT_LISTENING_PORT has been parsed in
        // onStatusChanged.
        log.debug(logTag,
                "Server Port: getServerPort=%d", serverPort);
        return serverPort;
    }

    /** The Constant launcherPackage. */
    private final String launcherPackage = "com.minonia.mct.android.ui.launcher";

    /** The Constant transferModeKey. */
    private final String transferModeKey = "TRANSFER_MODE";

    /** The Constant source value. */
    private final String sourceValue = "source";

    /** The Constant target value. */
    private final String targetValue = "target";

    /** The Constant default value. */
    private final String defaultValue = "default";

    /** The Constant both value. */
    private final String bothValue = "both";

    /** The Constant transferTypeKey. */
    private final String transferTypeKey = "TRANSFER_TYPE";

    /** The Constant p2p value. */
    private final String p2pValue = "p2p";

    /** The Constant cloud value. */
    private final String cloudValue = "cloud";

    /** The Constant both mode value. */
    private final String bothModeValue = "both";

    /** The Constant uiModeKey. */
    private final String uiModeKey = "UI_MODE";

    /** The Constant show value. */
    private final String showValue = "show";

    /** The Constant hide value. */
    private final String hideValue = "hide";

    /** The Constant pairStringKey. */
    private final String pairStringKey = "PAIR_STRING";

    /** The Constant downloadDirKey. */
    private final String downloadDirKey = "DOWNLOAD_DIR";

    /** The Constant categorySelectionKey. */
    private final String categorySelectionKey = "CATEGORY_SELECTION";

    /** The Constant start command id. */
    private final int startCommandId = 1;

    /** The Constant all sync value. */
    private final String allSyncValue = "all.sync";

    /** The Constant start transfer action. */
    private final String startTransferAction = "START_TRANSFER";

    /** The Constant pause command id. */
    private final int pauseCommandId = 2;

    /** The Constant pause transfer action. */
    private final String pauseTransferAction = "PAUSE_TRANSFER";

    /** The Constant resume command id. */
    private final int resumeCommandId = 3;

    /** The Constant resume transfer action. */
    private final String resumeTransferAction = "RESUME_TRANSFER";

    /** The Constant cancel command id. */
    private final int cancelCommandId = 4;

    /** The Constant cancel transfer action. */
    private final String cancelTransferAction = "CANCEL_TRANSFER";

    /** The Constant finish command id. */
    private final int finishCommandId = 5;

    /** The Constant all suffix. */
    private final String allSuffix = ":all";

    /** The Constant category selection value. */
    private final String categorySelectionValue = "CATEGORY_SELECTION";

    /** The Constant all sync category. */
    private final String allSyncCategory = "all.sync";

    /** The Constant all sync all category. */
    private final String allSyncAllCategory = "all.sync:all";

    /** The Constant category selection mode key. */
    private final String categorySelectionModeKey = "CATEGORY_SELECTION_MODE";

    /** The Constant show category value. */
    private final String showCategoryValue = "show";

    /** The Constant hide category value. */
    private final String hideCategoryValue = "hide";

    /** The last status. */
    String lastStatus = "";

    /** The inventory retrieved. */
    boolean inventoryRetrieved = false;

    /** The InventoryRetrieved callback. */
    InventoryRetrieved_Callback inventoryRetrievedCallback;

    /**
     * Interface InventoryRetrieved_Callback
     */
    public static interface InventoryRetrieved_Callback {

        /**
         * Callback after successful retrieval of a device inventory from the
         * source device.
         */
        void callback();
    }

    /**
     * Interface ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback
     */
    public static interface ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback {

        /**
         * callback handler for ACTION_SERVER_TRANSFERRING_ACTIVITY broadcast.
         */
        void callback();
    }

    /**
     * Interface ACTION_SERVER_END_ACTIVITY_Callback
     */
    public static interface ACTION_SERVER_END_ACTIVITY_Callback {

        /**
         * callback handler for ACTION_SERVER_END_ACTIVITY broadcast.
         */
        void callback();
    }

    /**
     * Interface ACTION_SERVER_CANCELLED_ACTIVITY_Callback
     */
    public static interface ACTION_SERVER_CANCELLED_ACTIVITY_Callback {

        /**
         * callback handler for ACTION_SERVER_CANCELLED_ACTIVITY broadcast.
         */
        void callback();
    }

    /**
     * Interface ACTION_SERVER_PIN_ACTIVITY_Callback
     */
    public static interface ACTION_SERVER_PIN_ACTIVITY_Callback {

        /**
         * callback handler for ACTION_SERVER_PIN_ACTIVITY broadcast.
         */
        void callback();
    }

    /**
     * Interface ACTION_SERVER_INACTIVITY_Callback
     */
    public static interface ACTION_SERVER_INACTIVITY_Callback {

        /**
         * callback handler for ACTION_SERVER_INACTIVITY broadcast.
         */
        void callback();

    }

    ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback transferringActivityCallback;

    ACTION_SERVER_END_ACTIVITY_Callback endActivityCallback;

    ACTION_SERVER_CANCELLED_ACTIVITY_Callback cancelledActivityCallback;

    ACTION_SERVER_PIN_ACTIVITY_Callback pinActivityCallback;

    ACTION_SERVER_INACTIVITY_Callback inactivityCallback;

    /**
     * Gets the mobile content transfer instance from the launcher service.
     */
    public static MobileContentTransfer getMobileContentTransfer() {
        return LauncherIntentService.getMobileContentTransfer();
    }

    public static TransferServiceRemoteInterface getTransferService() {
        return LauncherIntentService.getTransferServiceRemoteInterface();
    }

    public static ServiceConnection getServiceConnection() {
        return LauncherIntentService.getServiceConnection();
    }

    /** Sends the transfer command broadcast with command id 8. */
    public static void sendCommandBroadcast() {
        String commandBroadcast = "com.minonia.mct.transferCommand";
        String commandParam = "COMMAND_ID";
        Intent intent = new Intent(commandBroadcast);
        intent.putExtra(commandParam, 8);
        // Sent through the shared appContext, so getInstance(Context) must have been called first.
        appContext.sendBroadcast(intent);
        android.util.Log.d(logTag, "sendBroadcast " + commandBroadcast);
    }

    BroadcastReceiver transferringReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (transferringActivityCallback != null) {
                ACTION_SERVER_TRANSFERRING_ACTIVITY_Callback callback = transferringActivityCallback;
            }
        }
    };

    BroadcastReceiver endReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (endActivityCallback != null) {
                ACTION_SERVER_END_ACTIVITY_Callback callback = endActivityCallback;
            }
        }
    };

    BroadcastReceiver cancelledReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (cancelledActivityCallback != null) {
                ACTION_SERVER_CANCELLED_ACTIVITY_Callback callback = cancelledActivityCallback;
            }
        }
    };

    BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (pinActivityCallback != null) {
                ACTION_SERVER_PIN_ACTIVITY_Callback callback = pinActivityCallback;
            }
        }
    };

    BroadcastReceiver inactivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (inactivityCallback != null) {
                ACTION_SERVER_INACTIVITY_Callback callback = inactivityCallback;
            }
        }
    };

    /**
     * Instantiates a new mct launcher wrapper.
     */
    private MctLauncherWrapper() {
        this.started = false;
        state = idleState;
        log = new LogImpl();
        log.setEnabled(true);
        statusReceiver = new StatusUpdateReceiver();
        statusReceiver.setObserver(this);
        // The alphabet has 62 letters and digits plus 17 symbols, 79 in all. Sixteen draws give
        // 79^16 codes, about 100 bits.
        String password = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%<>?;:^&*()+=";
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(16);
        /*
         * Creates random password of 16 characters from given set
         */
        for (int i = 0; i < 16; i++) {
            // nextInt(bound) draws uniformly from 0 to bound - 1, so every alphabet character is
            // equally likely.
            sb.append(password.charAt(rnd.nextInt(password.length())));
        }
        pairCode = sb.toString();
    }

    /**
     * On status changed. Parses the "key=value" lines of the data.
     * 
     * @param status
     *            the status
     * @param message
     *            the message
     */
    @Override
    public final void onStatusChanged(final int status, String message,
            String data) {
        android.util.Log.i(logTag, message);
        Map<String, String> dataMap = new HashMap<String, String>();
        boolean foundKey = true;
        int startValue = 0, endValue = 0, startKey = 0;
        // Splits data into "key=value" lines. A key ends at the first '=' of a line, so later '='
        // characters stay in the value. A value runs to the next '\n' or to the end of data. Both
        // are trimmed, and a repeated key keeps its last value. For example, "A=1\nB=x=y" gives
        // {A="1", B="x=y"}. Empty data gives an empty map. A key whose '=' is the final character
        // of data is not stored.
        for (int index = 0; index < data.length(); index++) {
            char current = data.charAt(index);
            if (foundKey == true) {
                if (current == '=') {
                    endValue = index;
                    foundKey = false;
                    startValue = index + 1;
                }
            } else {
                boolean last = index == data.length() - 1;
                if (last || current == '\n') {
                    String key = data.substring(startKey, endValue);
                    if (last) {
                        // On the final character there is no terminating '\n', so the end index
                        // moves one past it to include that character in the value.
                        index++;
                    }
                    String value = data.substring(startValue, index);
                    startKey = index + 1;
                    key = key.trim();
                    value = value.trim();
                    dataMap.put(key, value);
                    foundKey = true;
                }
            }
        }

        if (status == 26) {
            // Integer.parseInt throws NumberFormatException when the key is absent (null) or not
            // numeric. The exception leaves the rest of this method unrun.
            serverPort = Integer.parseInt(dataMap
                    .get("MCT_EVENT_LISTENING_PORT"));
            log.debug(logTag,
                    "Server Port: setServerPort=%d", serverPort);
        }
        // The background work runs only when the message text differs from lastStatus.
        if (!lastStatus.contentEquals(message)) {
            lastStatus = message;
            new Thread(new Runnable() {
                public void run() {
                    // Statuses 22 and 26 need no work here. Port handling for 26 has already
                    // happened above.
                    if (status == 22
                            || status == 26) {
                    } else if (status == 6) {
                        // The flag makes status 6 count only once per instance. Nothing in this
                        // class resets it, and the instance lives for the whole process.
                        if (inventoryRetrieved == false) {
                            inventoryRetrieved = true;
                            if (inventoryRetrievedCallback != null) {
                                InventoryRetrieved_Callback callback = inventoryRetrievedCallback;
                            }
                        }
                    }
                    /*
                     * Unregisters the status receiver on status 2.
                     */
                    if (statusReceiver != null) {
                        // A registration flag guards the unregister, so a later status 2 or
                        // stopTransfer does not unregister it a second time.
                        if (status == 2) {
                            unregisterStatusReceiver();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Stop transfer.
     */
    public final void stopTransfer() {
        // Runs only when active. It unregisters the same six receivers startTransfer registered,
        // then sends command 8.
        if (state != idleState) {
            state = idleState;
            unregisterStatusReceiver();
            appContext.unregisterReceiver(transferringReceiver);
            appContext.unregisterReceiver(endReceiver);
            appContext.unregisterReceiver(cancelledReceiver);
            appContext.unregisterReceiver(pinReceiver);
            appContext.unregisterReceiver(inactivityReceiver);
            if (handlerThread != null) {
                handlerThread.quit();
            }
            sendCommandBroadcast();
        }
    }

    /**
     * Registers the receivers when idle and starts the launcher service with
     * the transfer settings.
     */
    public final void startTransfer() {
        // Receivers are registered only on the idle-to-active change, so repeated calls do not
        // register them twice; the status receiver also when a status 2 has unregistered it. The
        // bundle and the service start below run on every call.
        if (state == idleState) {
            state = activeState;
            // A new background looper is created for each activation. Status updates then reach
            // onStatusChanged off the main thread. The other five receivers get a null handler and
            // run on the main thread.
            handlerThread = new HandlerThread("ht");
            handlerThread.start();
            registerAppReceiver(transferringReceiver, new IntentFilter(
                    "com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY"), null);
            registerAppReceiver(endReceiver, new IntentFilter(
                    "com.minonia.p2p.ACTION_SERVER_END_ACTIVITY"), null);
            registerAppReceiver(cancelledReceiver, new IntentFilter(
                    "com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY"), null);
            registerAppReceiver(pinReceiver, new IntentFilter(
                    "com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"), null);
            registerAppReceiver(inactivityReceiver, new IntentFilter(
                    "com.minonia.p2p.ACTION_SERVER_INACTIVITY"), null);
        }
        synchronized (this) {
            if (!statusReceiverRegistered) {
                registerAppReceiver(statusReceiver, new IntentFilter(
                        "com.minonia.mct.android.ui.launcher.StatusUpdateReceiver"),
                        new android.os.Handler(handlerThread.getLooper()));
                statusReceiverRegistered = true;
            }
        }
        Bundle transferBundle = new Bundle();

        // These keys and values are what the launcher service reads: UI hidden, both directions,
        // p2p transfer, category picker hidden, all categories selected.
        transferBundle.putString(uiModeKey, hideValue);
        transferBundle.putString(transferModeKey, bothValue);
        transferBundle.putString(transferTypeKey, p2pValue);
        transferBundle.putString(categorySelectionModeKey, hideValue);
        transferBundle.putString(categorySelectionKey, allSyncAllCategory);
        // Only the pair code is filled in; the other fields are empty or 0. Its string form is
        // what the service receives as PAIR_STRING.
        QRCode qrCode = new QRCode(QRCode.Os.android, "", 0, "", "", pairCode, "");
        transferBundle.putString(pairStringKey, qrCode.toString());
        String appName = (String) appContext.getApplicationInfo()
                .loadLabel(appContext.getPackageManager());
        // For example, an app labelled "MyApp" with storage at /storage/emulated/0 gives
        // "/storage/emulated/0/MyApp".
        transferBundle.putString(downloadDirKey, Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/"
                + appName);

        try {
            String pkgName = "com.minonia.mct.android.ui.launcher";
            String className = pkgName + ".LauncherIntentService";
            // The service class is looked up by name. If it is not on the classpath, only a log
            // line results and no service starts. The state has already become active by then.
            Class<?> launchIntentClass = Class.forName(className);

            Intent launchIntent = new Intent(appContext, launchIntentClass);
            launchIntent.putExtras(transferBundle);
            // Restricting the intent to this app's package means it can only resolve to a
            // component inside this app.
            launchIntent.setPackage(appContext.getPackageName());
            appContext.startService(launchIntent);
        } catch (ClassNotFoundException e) {
            android.util.Log.i(logTag, "Class NOT FOUND!");
        }

    }

    private synchronized void unregisterStatusReceiver() {
        if (statusReceiverRegistered) {
            statusReceiverRegistered = false;
            appContext.unregisterReceiver(statusReceiver);
        }
    }

    private Intent registerAppReceiver(BroadcastReceiver receiver,
            IntentFilter filter, android.os.Handler handler) {
        // From Android 13 (API 33) an export flag can be passed when registering.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions use the call
        // without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return appContext.registerReceiver(receiver, filter, null, handler,
                    Context.RECEIVER_NOT_EXPORTED);
        }
        return appContext.registerReceiver(receiver, filter, null, handler);
    }
}
