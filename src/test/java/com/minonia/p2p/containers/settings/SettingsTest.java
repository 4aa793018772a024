/*
 * Builds Settings with only wallpapers and Wi-Fi entries, leaving the other six constructor slots
 * null. It writes the result to JSON, parses it back and requires the second write to equal the
 * first. A Wi-Fi value must also read back as a number.
 */
package com.minonia.p2p.containers.settings;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings as the source builds them, written as JSON and read back, write the same JSON. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsRoundTrip() throws Exception {
        Wifis wifis = new Wifis();
        Wifi wifi = new Wifi();
        // putInt and getInt pair up, so ringvolume reads back as the int 71.
        wifi.putInt("ringvolume", 71);
        wifi.putString("ringtoneurl", "Chimes");
        wifis.getWifiList().add(wifi);
        // The wallpapers come from parsing JSON text with a name and a pixels string, not from
        // being built field by field.
        WallPapers wallpapers = new Settings(new JSONObject(
                "{\"wallpapers\":[{\"name\":\"main\",\"pixels\":\"AAEC\"}]}")).getWallpapers();
        // Wallpapers go in the fifth slot and Wi-Fi entries in the eighth; comparing the two
        // writes also checks that the null slots come back the same.
        Settings settings = new Settings(null, null, null, null, wallpapers, null, null, wifis);

        String written = settings.toJson().toString();
        Settings read = new Settings(new JSONObject(written));

        assertEquals(written, read.toJson().toString());
        assertEquals(71, read.getWifis().getWifiList().get(0).getInt("ringvolume"));
    }
}
