/*
 * An Android service that, on its first intent, builds a ServiceFactory from integer ids carried
 * as extras, then routes commands by a service-name extra either to root commands or to the
 * factory. It reports progress through a ResultReceiver taken from the intent and, after a UI-exit
 * command or a finished component action, schedules a delayed check that stops the service when no
 * command runs and the factory needs no background work. onBind hands out a root binder or a
 * factory component. Its static helpers build database components by reflection for
 * CoreDatabaseProvider. commandCounter, stopPending and exitWaiting are shared between the command
 * path and the exit thread.
 */
package com.vallevel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.CheckObfuscation;

import java.util.List;

public class DeviceService extends Service implements IServiceManager {

    /**
     * Always false because of the "& false" term, so logs guarded by debugLog never run.
     */
    public static final boolean debugLog = CoreConfig.DEBUG & false & true;

    /**
     * this _cmdCounter contains the number of commands running
     */
    int commandCounter = 0;

    /**
     * Set by waitAndTryStopMySelf and cleared by any later command carrying a service name; the
     * exit thread stops the service only if it is still true after its wait.
     */
    boolean stopPending = false;
    /**
     * Replaced whenever an intent carries a "resultreceiver" extra and otherwise kept, so results
     * of later commands go to the last receiver supplied.
     */
    private ResultReceiver resultReceiver;
    /**
     * the service factory could be null if user action does not ask to start the service
     */
    ServiceFactory serviceFactory;

    /**
     * Needs a public no-argument constructor. It returns null when the class is missing, cannot be
     * accessed or cannot be instantiated; a class that does not implement the interface throws
     * ClassCastException, which is not caught here.
     */
    public static IDatabaseProviderComponent createDatabaseProviderComponent(String classPath)
    {
        try {
            Class<?> theClass = Class.forName(classPath);
            return (IDatabaseProviderComponent) theClass.newInstance();
        } catch (IllegalAccessException e) {
            Log.e(CoreConfig.LOG_TAG, "DeviceService - IllegalAccessException : ", e);
        } catch (InstantiationException e) {
            Log.e(CoreConfig.LOG_TAG, "DeviceService - InstantiationException : ", e);
        } catch (ClassNotFoundException e) {
            Log.e(CoreConfig.LOG_TAG, "DeviceService - ClassNotFoundException : ", e);
        }
        return null;
    }

    /**
     * Same reflection path as createDatabaseProviderComponent, cast to IDatabaseComponent;
     * CoreDatabaseProvider logs and skips the entry when it gets null.
     */
    public static IDatabaseComponent createDatabaseComponent(String classPath)
    {
        try {
            Class<?> theClass = Class.forName(classPath);
            return (IDatabaseComponent) theClass.newInstance();
        } catch (IllegalAccessException e) {
            Log.e(CoreConfig.LOG_TAG, "DeviceService - IllegalAccessException : ", e);
        } catch (InstantiationException e) {
            Log.e(CoreConfig.LOG_TAG, "DeviceService - InstantiationException : ", e);
        } catch (ClassNotFoundException e) {
            Log.e(CoreConfig.LOG_TAG, "DeviceService - ClassNotFoundException : ", e);
        }
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // START_STICKY lets the system restart the service with a null intent; handleCommand then
        // does nothing beyond its debug log.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (debugLog) Log.v(CoreConfig.LOG_TAG, "DeviceService - onBind, intent = " + intent);

        // Before any start command the factory is null, so only the "root" name can bind; any
        // other name returns null.
        if (intent == null) return null;

        String serviceId = intent.getStringExtra("com.vallevel.service.name");
        if (serviceId == null) return null;
        // Matched without regard to case, as in handleCommand.
        if (serviceId.equalsIgnoreCase("root"))
        {
            return rootBinder;
        }
        else if (serviceFactory!=null)
        {
            return (IBinder) serviceFactory.getServiceComponent(intent,serviceId);
        }

        return null;
    }

    @Override
    public void onStartComponent(Intent intent, IServiceComponent component) {
        if (debugLog) Log.v(CoreConfig.LOG_TAG, "DeviceService - start component "+component.getClass().getName());

        Bundle serviceParam = getServiceParam(intent, "serviceParam");

        component.onStart(serviceParam);
    }

    /**
     * A null intent gives a null bundle, which component.onStart then receives.
     */
    private static Bundle getServiceParam(Intent intent,String key) {
        return intent!=null?intent.getBundleExtra(key):null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (CoreConfig.DEBUG) Log.i(CoreConfig.LOG_TAG, "DeviceService - onCreate");

        CheckObfuscation.check();
    }

    @Override
    public void onDestroy() {
        if (CoreConfig.DEBUG) Log.v(CoreConfig.LOG_TAG, "DeviceService - onDestroy");

        if (serviceFactory != null)
            serviceFactory.destroy();

        // Reset so that a stray counter value cannot survive into the result of an exit check
        // already scheduled.
        commandCounter = 0;
        // Code 3 is sent only here, with no data; it is skipped when no receiver was ever
        // supplied.
        if (resultReceiver != null)
            resultReceiver.send(3, null);
        else
            Log.e(CoreConfig.LOG_TAG, "DeviceService - onDestroy _resultReceiver null");
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        if (CoreConfig.DEBUG) Log.v(CoreConfig.LOG_TAG, "DeviceService - onTrimMemory level "+level);
    }

    @Override
    public void onLowMemory() {
        if (CoreConfig.DEBUG) Log.v(CoreConfig.LOG_TAG, "DeviceService - onLowMemory");

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (CoreConfig.DEBUG) Log.v(CoreConfig.LOG_TAG, "DeviceService - onTaskRemoved ");
    }

    /**
     * Runs on each start intent. It creates the factory once, and only that first creation may
     * stop the service at once. It then handles a root command or hands the intent to the factory,
     * and for a non-null service name ends by sending code 2 if this call created the factory or 1
     * if not.
     */
    private void handleCommand(Intent intent) {

        if(debugLog) Log.d(CoreConfig.LOG_TAG, "DeviceService - handleCommand: onNewCommand _cmdCounter " + commandCounter);

        boolean isSerivceStarted = false;

        if (intent != null)
        {
            String serviceId = intent.getStringExtra("com.vallevel.service.name");
            String serviceCommand = intent.getStringExtra("com.vallevel.service.command");

            if (debugLog)Log.d(CoreConfig.LOG_TAG, "DeviceService - handleCommand, for service " + ((serviceId != null) ? serviceId : "(null)") + ", cmd=" + ((serviceCommand != null) ? serviceCommand : "(null)"));

            if (intent.hasExtra("resultreceiver"))
            {
                resultReceiver = intent.getParcelableExtra("resultreceiver");
            }

            // first init the service factory if it was not
            if (serviceFactory == null)
            {
                serviceFactory = new ServiceFactory(this);

                // Both ids default to 0 when absent; a false return means the factory config could
                // not be used, and the service stops before any result is sent.
                boolean b = serviceFactory.init(
                        intent.getIntExtra("service.factory.id", 0),
                        intent.getIntExtra("account.id", 0)
                        );
                isSerivceStarted = true;
                if (!b){
                    Log.e(CoreConfig.LOG_TAG, "DeviceService - handleCommand, service stopped because servicefactory.xml is not good");
                    stopMySelf();
                    return;
                }

                // Checked only when the factory is first created; later intents with this flag do
                // nothing with it.
                if (intent.getBooleanExtra("checkbackgroundrequired", false))
                {
                    if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "DeviceService - handleCommand, check if background is required ");

                    if (!serviceFactory.isBackgroundRequired())
                    {
                        if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "DeviceService - handleCommand stopping service ");
                        stopMySelf();
                        return;
                    }
                }
            }

            if (serviceId!=null)
            {
                if(debugLog)Log.d(CoreConfig.LOG_TAG, "DeviceService - stopExiting");

                // Any named command cancels a pending exit: the flag blocks a stop that is already
                // due, and the interrupt wakes the sleeping exit thread, whose catch clears
                // exitWaiting so a later exit can schedule a fresh wait.
                stopPending=false;
                if (_exitThread!=null) _exitThread.interrupt();

                if (serviceId.equalsIgnoreCase("root"))
                {
                    if (serviceCommand != null)
                    {
                        if (serviceCommand.equalsIgnoreCase("com.vallevel.service.COMMAND_START_SERVICE"))
                        {
                            String name = intent.getStringExtra("serviceName");
                            final boolean b = serviceFactory.startService(intent,name);

                            if (b)
                            {
                                // On success, code 4 is sent with a bundle holding the started
                                // service name, before the common code 2 or 1 below.
                                Intent startResult = new Intent().putExtra("serviceName", name);
                                if (resultReceiver != null)
                                    resultReceiver.send(4, startResult.getExtras());
                            }
                        }
                        else if (serviceCommand.equalsIgnoreCase("com.vallevel.service.COMMAND_LOGS"))
                        {
                            if (intent.hasExtra("debuglog"))
                            {
                                CoreConfig.setDebugLog(intent.getBooleanExtra("debuglog", false));
                            }

                            if (intent.hasExtra("httpPacketslog"))
                            {
                                CoreConfig.setHttpPacketsLog(intent.getBooleanExtra("httpPacketslog", false));
                            }
                        }
                        else if (serviceCommand.equalsIgnoreCase("com.vallevel.service.COMMAND_ON_EXIT_UI"))
                        {
                            if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "DeviceService - handleCommand COMMAND_EXIT_UI ");

                            // Returns early, so no code 2 or 1 is sent for this command.
                            this.waitAndTryStopMySelf();
                            return;

                        }

                    }

                }
                else
                {
                    // The counter is above zero only while the factory handles the command, which
                    // lets the exit thread see work in progress and not stop.
                    commandCounter++;

                    serviceFactory.handleCommand(serviceId, intent);
                    commandCounter--;
                }

                if(resultReceiver!=null)
                {
                    if (isSerivceStarted)
                        resultReceiver.send(2, null);
                    else
                        resultReceiver.send(1, null);

                }
            }

        }
        if(debugLog)Log.d(CoreConfig.LOG_TAG, "DeviceService - handleCommand: onNewCommand _cmdCounter " + commandCounter);

    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Does the same as onStartComponent without its debug log: reads the "serviceParam" bundle and
     * starts the component with it.
     */
    @Override
    public void startComponent(Intent intent, IServiceComponent component) {
        Bundle serviceParam = getServiceParam(intent, "serviceParam");
        component.onStart(serviceParam);
    }

    /**
     * Parses the given XML resource afresh on each call and returns only its service component
     * entries.
     */
    @Override
    public List<ServiceParserConfig.TServiceComponentClass> loadConfig(int serviceFactoryResId) {
        DeviceServiceParserConfig config = new DeviceServiceParserConfig();

        config.loadAndParse(getResources(),serviceFactoryResId);
        return config.getServiceComponents();

    }

    @Override
    public void onEndActionComponent(IServiceComponent component) {
        if (debugLog) Log.d(CoreConfig.LOG_TAG, "DeviceService - onEndActionComponent: ");

        // Each finished component action schedules the same delayed stop check as a UI exit.
        waitAndTryStopMySelf();
    }

    /**
     * Also clears the counter so that no stale count remains once a stop has been requested.
     */
    final void stopMySelf() {

        if(debugLog) Log.d(CoreConfig.LOG_TAG, "DeviceService - stopMySelf");

        stopSelf();
        commandCounter = 0;
    }


    /**
     * Starts at most one waiting thread at a time, guarded by exitWaiting; further calls only set
     * stopPending again. After 10000 ms (10 s) the thread stops the service only if stopPending is
     * still set, commandCounter is 0 or less, and the factory reports that no background work is
     * required.
     */
    private void waitAndTryStopMySelf() {
        stopPending=true;
        if (!exitWaiting)
        {
            exitWaiting = true;
            _exitThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    if (debugLog) Log.d(CoreConfig.LOG_TAG, "DeviceService - asyncWaitTryStopMySelf COMMAND_EXIT_UI wait ");

                    try {
                        Thread.sleep(10000L);
                        if (debugLog) Log.d(CoreConfig.LOG_TAG, "DeviceService - asyncWaitTryStopMySelf COMMAND_EXIT_UI try to execute");
                        // Cleared before the stop checks so that an exit request arriving after
                        // the wake-up can start a new wait.
                        exitWaiting = false;

                        if (serviceFactory!=null && stopPending)
                        {
                            if (debugLog) Log.d(CoreConfig.LOG_TAG, "DeviceService - asyncWaitTryStopMySelf COMMAND_EXIT_UI execute");

                            boolean isStopped = false;

                            if (debugLog)Log.d(CoreConfig.LOG_TAG, "DeviceService - tryStopMySelf: _cmdCounter " + commandCounter);
                            if (commandCounter <= 0)
                            {
                                if (serviceFactory != null && !serviceFactory.isBackgroundRequired())
                                {
                                    Log.i(CoreConfig.LOG_TAG, "DeviceService - tryStopMySelf Stopping service");

                                    stopMySelf();

                                    isStopped = true;
                                }
                                else
                                {
                                    Log.i(CoreConfig.LOG_TAG, "DeviceService - tryStopMySelf not allowed to stop service");
                                }
                            }
                            else
                            {
                                if (CoreConfig.DEBUG)  Log.d(CoreConfig.LOG_TAG, "DeviceService - tryStopMySelf: not Stopping service due to cmd in progress" + commandCounter);
                            }

                            if (isStopped)
                            {
                                if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "DeviceService - asyncWaitTryStopMySelf stopping service ");
                            }
                            else
                            {
                                if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "DeviceService - asyncWaitTryStopMySelf keeping service as background ");
                            }
                        }

                    } catch (InterruptedException e) {
                        //stopped
                        exitWaiting = false;
                        if (debugLog) Log.e(CoreConfig.LOG_TAG, "DeviceService -  _exitThread ",e);
                    }
                }
            });
            _exitThread.start();

        }
        else
        {
            if (CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "DeviceService - asyncWaitTryStopMySelf thread already ongoing ");

        }
    }


    /**
     * Volatile because the exit thread clears it while the command path reads and sets it.
     */
    volatile boolean exitWaiting = false;

    /**
     * Kept so that a new named command can interrupt the wait in progress.
     */
    private Thread _exitThread=null;

    /**
     * implementation of the control api for service
     */
    private final IDeviceService.Stub rootBinder = new IDeviceService.Stub() {

        @Override
        public IServiceSync getSyncService() {
            // Returns null before the first command has created the factory.
            if (serviceFactory == null) return null;
            // The component registered for ServiceId.SYNCHRO is cast to ServiceComponentSync and
            // returned as the IServiceSync interface.
            final ServiceComponentSync service = (ServiceComponentSync) serviceFactory.getServiceComponent(null,ServiceId.SYNCHRO);
            if (debugLog) Log.d(CoreConfig.LOG_TAG, "DeviceService - rootBinder getSyncService:  " + service);
            return service;
        }
    };

}
