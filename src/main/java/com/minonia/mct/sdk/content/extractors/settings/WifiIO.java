/*
 * Captures the device's sound and display settings into one Wifi record held in a Wifis list, and
 * writes such records back later. extract reads the ringer mode, each audio stream's volume as a
 * percentage of that stream's maximum, the screen-off timeout, the font scale and the titles of
 * the default ringtone and notification tone. restore turns the percentages back into stream steps
 * and finds the tones again by title. Both methods use the same Wifis object and the same string
 * keys, so a key renamed in one must be renamed in the other.
 */
package com.minonia.mct.sdk.content.extractors.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.settings.Wifi;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import java.util.List;

/**
 * Holds no device state of its own: everything extracted or restored passes through the Wifis list
 * given at construction, so a caller that keeps that list can read the extracted records, as
 * getWifis also allows.
 */
public class WifiIO extends SettingsIO {

    @NonNull
    private final Log log;

    /**
     * Shared with the caller when the three-argument constructor is used; extract appends to it
     * and restore reads from it.
     */
    @NonNull
    private final Wifis wifis;

    /**
     * Public constructor.
     *
     * @param context    Context to use
     */
    public WifiIO(@NonNull final Context context, @NonNull final Log log) {
        // Starts from an empty Wifis, so after one extract the list holds exactly the record this
        // instance captured.
        this(context, log, new Wifis());
    }

    /**
     * Public constructor.
     *
     * @param context     Context to use
     * @param wifis Wifis Object to which the wifi will be stored.
     */
    public WifiIO(@NonNull final Context context,
                       @NonNull final Log log,
                       @NonNull final Wifis wifis) {

        super(context);

        // A null list is rejected here, which lets extract and restore use the field without
        // checks.
        if (wifis == null)
            throw new IllegalArgumentException("wifis can't be null");

        this.log = log;
        this.wifis = wifis;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCategory() {
        // Category key passed to the progress callbacks; RestoreManager reports this category's
        // errors under the same literal.
        return "wifi";
    }

    public final Wifis getWifis() {
        return wifis;
    }

    /**
     * Extract Wifi object
     *
     * @param progress
     */
    @Override
    public final void extract(@NonNull ContentProgress progress) {

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // The default ringtone and notification tone are resolved to Ringtone objects so that
        // their titles, not their URIs, can be stored below.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        Ringtone ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
        Uri notificationtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        Ringtone notificationtone = RingtoneManager.getRingtone(context, notificationtoneUri);

        wifiManager.getConfiguredNetworks();

        ProgressInfo progressInfo = new ProgressInfo(0, 0);

        // START EXTRACT
        List<Wifi> vector = wifis.getWifiList();

        // Stays 0 when the system has no font scale entry; restore treats 0 as nothing to write.
        float scale = 0;
        try {
            scale = Settings.System.getFloat(context.getContentResolver(),
                    Settings.System.FONT_SCALE);
        } catch (Settings.SettingNotFoundException e) {
            // ignored
        }



        // One record per extract call; its keys must match those read in restore.
        Wifi wifi = new Wifi();

        wifi.putInt("ringmode", audio.getRingerMode());
        // Volumes are stored as integer percentages of the stream's own maximum, so they carry
        // over between devices with different step counts; e.g. level 5 of maximum 7 gives 5*100/7
        // = 71.
        wifi.putInt("ringvolume", audio.getStreamVolume(AudioManager.STREAM_RING)*100/audio.getStreamMaxVolume(AudioManager.STREAM_RING));

        wifi.putInt("mediavolume", audio.getStreamVolume(AudioManager.STREAM_MUSIC)*100/audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        wifi.putInt("systemvolume", audio.getStreamVolume(AudioManager.STREAM_SYSTEM)*100/audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
        wifi.putInt("notifcationvolume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)*100/audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
        wifi.putInt("Alaramclockvolume", audio.getStreamVolume(AudioManager.STREAM_ALARM)*100/audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        wifi.putInt("voicecallvolume", audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL)*100/audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        // Falls back to 0 when the timeout setting is absent.
        wifi.putInt("screentimeout", Settings.System.getInt(context.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, 0));
        // The value stored is the tone's display title, and restore matches it against the title
        // column of the tone list.
        wifi.putString("ringtoneurl", ringtone.getTitle(context));
        wifi.putString("notificationtoneurl", notificationtone.getTitle(context));
        wifi.putFloat("screenfontsize", scale);

        vector.add(wifi);
        // The count goes from 0 to 1 while the maximum stays 0 as constructed.
        progressInfo.setProgress(progressInfo.getCurrent() + 1);

        progress.onCategoryProgress("wifi", progressInfo);
        // Reports the list's total size, which also counts any records the shared Wifis held
        // before this call.
        progress.onCategoryComplete("wifi", vector.size());
    }



    /**
     * Restore the settings previously extracted.
     */
    @WorkerThread
    public final void restore(@NonNull ContentProgress progress) {
        if (wifis == null) {
            throw new IllegalArgumentException("bookmarks is null");
        }

        List<Wifi> vector;

        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        // START RESTORE
        vector = wifis.getWifiList();
        // Every record in the list is applied in order, so with several records the values of the
        // last one are what remain on the device.
        final int count = vector.size();
        ProgressInfo progressInfo = new ProgressInfo(0, count);
        for (Wifi wifi : vector) {

            // Each setting has its own try block, so a failure in one, such as a missing
            // permission to change the ringer or write system settings, is logged and the
            // remaining settings are still tried.
            try {
                // Ringer mode and ring volume share this block, so if setting the mode throws, the
                // ring volume is skipped too.
                audioManager.setRingerMode(wifi.getInt("ringmode"));

                // Turns the stored percentage back into steps of this device's stream; e.g. 71 on
                // a maximum of 15 gives 71*15/100 = 10. Flags 0 shows no volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, (wifi.getInt("ringvolume")*audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)/100), 0);
            }
            catch (Exception e){
                log.debug("RingMode Settings Exception", "restoring RinggerMode");
            }




            try{
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (wifi.getInt("mediavolume")*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/100), 0);
            }
            catch (Exception e){
                log.debug("Media Volume Settings Exception", "restoring Media volume");
            }

            try{
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, (wifi.getInt("systemvolume")*audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM)/100), 0);
            }
            catch (Exception e){
                log.debug("System Volume Settings Exception", "restoring System volume");
            }

            try{
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (wifi.getInt("notifcationvolume")*audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)/100), 0);
            }
            catch (Exception e){
                log.debug("Notification Volume Settings Exception", "restoring  notification volume");
            }

            try{
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (wifi.getInt("voicecallvolume")*audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)/100), 0);
            }
            catch (Exception e){
                log.debug("Voice call Volume Settings Exception", "restoring VoiceCall volume");
            }

            try{
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, (wifi.getInt("Alaramclockvolume")*audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)/100), 0);
            }
            catch (Exception e){
                log.debug("Alarm Settings Exception", "restoring Alarm volume");
            }

            try
            {
                // Writes the timeout in milliseconds as captured; a record from extract holds 0
                // when the source had no value.
                Settings.System.putInt(context.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT, wifi.getInt("screentimeout"));
            }
            catch (Exception e){
                log.debug("Screen TimeOFF Settings Exception", "restoring ScreenTime OFF Settings");
            }


            try
            {
                // Works on a copy of the current configuration so that only fontScale differs when
                // the copy is applied.
                final Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.fontScale = wifi.getFloat("screenfontsize");
                // Copies the value into this app's resource configuration object and restores the
                // system font size; 0 means the source had none, and is not written.
                context.getResources().getConfiguration().setTo(configuration);
                if (configuration.fontScale > 0) {
                    Settings.System.putFloat(context.getContentResolver(), Settings.System.FONT_SCALE, configuration.fontScale);
                }
            }
            catch (Exception e){
                log.debug("Screen Font Settings Exception", "restoring ScreenFontSettings");
            }

            try
            {
                // A missing title leaves the default ringtone untouched.
                String ringtoneurl = wifi.getString("ringtoneurl");

                if(ringtoneurl!=null)
                {log.debug("SettingRingtone exception", "title", ringtoneurl);
                    System.out.println(" Settings Ringtone 6666 " + ringtoneurl);
                    RingtoneManager ringtoneMgr = new RingtoneManager(context);
                    ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

                    // Rows of the device's ringtone list; column 1 of this cursor is the title,
                    // compared case-insensitively with the stored title.
                    Cursor alarmsCursor = ringtoneMgr.getCursor();
                    try {

                    while (alarmsCursor.moveToNext()) {
                        // Every matching row sets the default, so when several tones share a title
                        // the last match in cursor order wins; each non-matching row only logs.
                        if(alarmsCursor.getString(1).equalsIgnoreCase(ringtoneurl) ) {
                            Uri uri = ringtoneMgr.getRingtoneUri(alarmsCursor.getPosition());
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,uri);

                        }
                        else{
                            log.debug("SettingRingtone exception666", "Ringtone Can't be assigned");
                        }
                    }
                    } finally {
                        // Closed even when a row lookup throws, before the outer catch logs the
                        // failure.
                        alarmsCursor.close();
                    }
                }

            }
            catch (Exception e){
                log.debug("SettingRingtone exception", "Exception from ringtone Settings");
            }

            try{
                // Same title match as for the ringtone, run against the notification tone list.
                String notificationtoneurl = wifi.getString("notificationtoneurl");

                if(notificationtoneurl!=null) {
                    log.debug("SettingRingtone exception", "title", notificationtoneurl);


                    RingtoneManager ringtoneMgr = new RingtoneManager(context);
                    ringtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);

                    Cursor alarmsCursor = ringtoneMgr.getCursor();
                    try {

                    while (alarmsCursor.moveToNext()) {
                        if (alarmsCursor.getString(1).equalsIgnoreCase(notificationtoneurl)) {
                            Uri uri = ringtoneMgr.getRingtoneUri(alarmsCursor.getPosition());
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, uri);

                        } else {
                            log.debug("SettingRingtone exception", "Notification tone Can't be assigned");
                        }
                    }
                    } finally {
                        alarmsCursor.close();
                    }

                }

            }
            catch (Exception e){
                log.debug("SettingNotificationtone exception", "Exception from Notification Settings");
            }

        }

        // Completion is reported once, with the number of records rather than the number of
        // settings applied.
        progress.onCategoryComplete("wifi", count);
    }
}
