package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.minonia.storage.preferences.PreferencesEndPoint;

/**
 * The process's last handler of uncaught exceptions: marks the app as crashed (the
 * "applicationCrashed" setting and the CRASHED state), removes its notifications and hands the
 * exception on to the handler that was in place before.
 */
public class ApplicationUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;
    private final NotificationCreator notificationCreator;
    private final PreferencesEndPoint preferencesEndPoint;
    private final ApiConfigManager apiConfigManager;

    public ApplicationUncaughtExceptionHandler(Thread.UncaughtExceptionHandler previousHandler,
            NotificationCreator notificationCreator, PreferencesEndPoint preferencesEndPoint,
            ApiConfigManager apiConfigManager) {
        this.previousHandler = previousHandler;
        this.notificationCreator = notificationCreator;
        this.preferencesEndPoint = preferencesEndPoint;
        this.apiConfigManager = apiConfigManager;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Written with commit, because the process ends right after this.
        preferencesEndPoint.getPreferences().edit().putBoolean("applicationCrashed", true).commit();
        apiConfigManager.setApplicationState(ApplicationState.CRASHED);
        notificationCreator.cancelNotifications();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
