package com.vallevel.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Image formats of binary vObject values (photos).
 */
public class ImageTools
{
    /**
     * 0 for JPEG, 1 PNG, 2 GIF, 3 BMP, -1 when the data is none of these.
     */
    public static int getImageType(byte[] data)
    {
        if (startsWith(data, 0xFF, 0xD8))
            return 0;
        if (startsWith(data, 0x89, 'P', 'N', 'G'))
            return 1;
        if (startsWith(data, 'G', 'I', 'F'))
            return 2;
        if (startsWith(data, 'B', 'M'))
            return 3;
        return -1;
    }

    private static boolean startsWith(byte[] data, int... magic)
    {
        if (data.length < magic.length)
            return false;
        for (int i = 0; i < magic.length; i++)
        {
            if ((data[i] & 0xFF) != magic[i])
                return false;
        }
        return true;
    }

    /**
     * The image re-encoded as JPEG, or null when it can't be decoded.
     */
    public static byte[] convertToJpeg(byte[] data)
    {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
