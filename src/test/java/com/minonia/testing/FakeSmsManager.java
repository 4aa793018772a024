package com.minonia.testing;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Robolectric's SmsManager shadow plus divideMessage, which on a phone asks the SMS service (absent
 * here): the text is cut into parts of 160 characters. Named in
 * robolectric.properties, so every test shares it.
 */
@Implements(SmsManager.class)
public class FakeSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        for (int i = 0; i < text.length(); i += 160) {
            parts.add(text.substring(i, Math.min(text.length(), i + 160)));
        }
        return parts;
    }
}
