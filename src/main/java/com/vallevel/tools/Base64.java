package com.vallevel.tools;

/**
 * Base64 of binary vObject values.
 */
public class Base64
{
    /**
     * On one line, without line breaks.
     */
    public static byte[] encode(byte[] data)
    {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Characters outside the Base64 alphabet (line breaks, spaces) are skipped.
     */
    public static byte[] decode(byte[] data)
    {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
