package com.vallevel.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the user-directory server reads them.
 */
public class DateTools
{
    /**
     * The date in ISO 8601 UTC (2015-03-01T10:20:30Z); null for a date that is not positive.
     */
    public static String formatStatusDate(long date)
    {
        if (date <= 0)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(date));
    }
}
