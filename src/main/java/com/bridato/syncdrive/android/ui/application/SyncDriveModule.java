/*
 * Builds the dagger object graph for SyncDrive and for each class listed in injects. Providers
 * without @Singleton run again on every injection, but several of them return one held object: the
 * Application as Context, and the SyncDrive passed in, both as itself and as NotificationCreator.
 * Providers marked @Singleton build their object once per graph, and some feed others: the single
 * PreferencesEndPoint goes into AuthenticationStorage, and the single Log goes into DataStorage
 * and DefaultMessagingAppUtils. The module needs both objects at construction, before the graph
 * can provide anything.
 */
package com.bridato.syncdrive.android.ui.application;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreEndActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreCompletedActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreInProgressActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackQuestionFragment;
import com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity;
import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ATTSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.CancelRestoreActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentOTGTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerPinActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MctAboutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctLegalNotice;
import com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPrivacy;
import com.bridato.syncdrive.android.ui.p2p.activities.MctTermsOfService;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.storage.DataStorage;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.storage.factory.impl.FileOutputStreamFactoryImpl;
import com.minonia.storage.io.StreamOutputCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * The app's object graph (dagger 1): the Android objects, the app's single instances, and every
 * class whose fields are injected. The classes with an @Inject constructor come by themselves.
 */
@Module(injects = {
        SyncDrive.class,
        ATTSplashStartupActivity.class,
        ClientSplashStartupActivity.class,
        MCTGenericSplashStartupActivity.class,
        MobileContentTransferIntro.class,
        ClientContentTransferIntro.class,
        CancelRestoreActivity.class,
        ClientContentTransferActivity.class,
        ClientExitActivity.class,
        ClientInProgressActivity.class,
        ClientInventorySelectionActivity.class,
        ClientIpAndPortEntryActivity.class,
        ClientPinEntryActivity.class,
        ClientTransferStoppedSummaryActivity.class,
        ClientTransferSummaryActivity.class,
        ContentOTGTransferServerTransferActivity.class,
        ContentTransferServerEnd.class,
        ContentTransferServerPinActivity.class,
        ContentTransferServerTransferActivity.class,
        MCTQRCodeScanning.class,
        MctLegalNotice.class,
        MctMdnEntryActivity.class,
        QRCodeGeneratorWifiDirect.class,
        ServerIpAndPortDisplayActivity.class,
        ServerTransferStoppedActivity.class,
        StartOTGTransferActivity.class,
        SetDefaultMessagingAppQuestionActivity.class,
        RestoreCompletedActivity.class,
        RestoreInProgressActivity.class,
        RestoreStoppedSummaryActivity.class,
        InAppFeedbackActivity.class,
        InAppFeedbackCommentsFragment.class,
        ContentRestoreActivity.class,
        ContentRestoreEndActivity.class,
        ContentUploadActivity.class,
        InAppFeedbackQuestionFragment.class,
        MctAboutActivity.class,
        MctPrivacy.class,
        MctTermsOfService.class,
        MctVoucherEntryActivity.class,
        MctWiFiOptionsActivity.class,
        QRCodeGenerator.class
})
public class SyncDriveModule {

    // Every Android object here comes from this Application, so injected code gets
    // application-wide objects that outlive any single activity.
    private final Application application;
    // One object fills two bindings, so code that injects SyncDrive and code that injects
    // NotificationCreator reach the same instance.
    private final SyncDrive syncDrive;

    // Both arguments are kept as given and returned by the providers, so whatever is passed here
    // is what every injected class receives.
    public SyncDriveModule(Application application, SyncDrive syncDrive) {
        this.application = application;
        this.syncDrive = syncDrive;
    }

    // The Application itself, so a class holding this Context does not keep an activity alive.
    @Provides
    Context provideContext() {
        return application;
    }

    @Provides
    Resources provideResources() {
        return application.getResources();
    }

    @Provides
    ContentResolver provideContentResolver() {
        return application.getContentResolver();
    }

    // Not @Singleton, so getSystemService runs on each injection and the result is cast to the
    // manager type.
    @Provides
    ConnectivityManager provideConnectivityManager() {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    WifiManager provideWifiManager() {
        return (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    }

    // Looked up on each injection, like the other system services above.
    @Provides
    TelephonyManager provideTelephonyManager() {
        return (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // Returns the instance given to the constructor, so there is one SyncDrive without @Singleton.
    @Provides
    SyncDrive provideSyncDrive() {
        return syncDrive;
    }

    // Returns SyncDrive itself, which must implement NotificationCreator for this to compile;
    // notifications are therefore created by the application object.
    @Provides
    NotificationCreator provideNotificationCreator() {
        return syncDrive;
    }

    // Calls Mct.getInstance on every injection; whether each caller gets the same instance depends
    // on Mct, not on this module.
    @Provides
    MobileContentTransfer provideMobileContentTransfer() {
        return Mct.getInstance();
    }

    // Built once and switched on unconditionally, so every class that injects Log, including
    // DataStorage and DefaultMessagingAppUtils, shares one enabled logger.
    @Provides
    @Singleton
    Log provideLog() {
        LogImpl log = new LogImpl();
        log.setEnabled(true);
        return log;
    }

    // Wraps the application's default SharedPreferences. The class name is written out in full so
    // it cannot be confused with the app's own PreferenceManager, which writes its settings
    // through this same PreferencesEndPoint.
    @Provides
    @Singleton
    PreferencesEndPoint providePreferencesEndPoint() {
        return new PreferencesEndPoint(android.preference.PreferenceManager.getDefaultSharedPreferences(application));
    }

    // Dagger passes in the single PreferencesEndPoint, so authentication data lives in the same
    // default preferences as the app's other settings.
    @Provides
    @Singleton
    AuthenticationStorage provideAuthenticationStorage(PreferencesEndPoint preferencesEndPoint) {
        return new AuthenticationStorage(preferencesEndPoint);
    }

    // Gets the single Log from provideLog, so storage messages go through the same logger.
    @Provides
    @Singleton
    DataStorage provideDataStorage(Log log) {
        return new DataStorage(log);
    }

    // The StreamOutputCollection is created once, along with the factory, and that one factory
    // keeps it.
    @Provides
    @Singleton
    FileOutputStreamFactory provideFileOutputStreamFactory() {
        return new FileOutputStreamFactoryImpl(new StreamOutputCollection());
    }

    // Context and Log come from this graph, and the PackageManager is taken from that same
    // Context.
    @Provides
    @Singleton
    DefaultMessagingAppUtils provideDefaultMessagingAppUtils(Context context, Log log) {
        return new DefaultMessagingAppUtils(context, log, context.getPackageManager());
    }
}
