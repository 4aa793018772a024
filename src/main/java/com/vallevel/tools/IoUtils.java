package com.vallevel.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers of the SDK.
 */
public class IoUtils
{
    /**
     * Hears the copy of a request body to the connection.
     */
    public interface IStreamCopyListener
    {
        void onStreamCopyProgress(long copiedSize, String name);

        void onStreamCopyStart(String name);

        void onStreamCopyEnd(String name);

        void onStreamCopyError(String name);
    }

    /**
     * The whole stream, read to its end.
     */
    public static byte[] readBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
