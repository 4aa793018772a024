package com.minonia.p2p.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the p2p code.
 */
public class Utils {

    /** The date as data collection records it: "yyyy-MM-dd HH:mm:ss", local time. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
