package com.minonia.mct.sdk.content.transfer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Constants shared by the transfer code.
 */
public interface TransferConstants {

    /**
     * The result entries of a settings restore (and the settings category itself), each mapped to
     * the category it belongs to.
     */
    Map<String, String> SETTINGS_CATEGORIES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("settings.sync", "settings.sync");
        put("settings_restore_failed", "settings.sync");
        put("custom_restore_settings", "settings.sync");
        put("ringtone_settings", "settings.sync");
        put("wallpaper_settings", "settings.sync");
        put("sound_settings", "settings.sync");
        put("screen_settings", "settings.sync");
        put("notification_settings", "settings.sync");
        put("Ringer_mode", "settings.sync");
        put("media_volume", "settings.sync");
        put("notification_volume", "settings.sync");
        put("ring_volume", "settings.sync");
        put("system_volume", "settings.sync");
        put("voice_call_volume", "settings.sync");
        put("alarm_volume", "settings.sync");
        put("sound_profile_on", "settings.sync");
        put("sound_profile_mute", "settings.sync");
        put("sound_profile_vibrate", "settings.sync");
    }});
}
