package com.vallevel.sync.client.pim;

import java.io.ByteArrayOutputStream;

/**
 * Quoted-printable decoding of vObject values.
 */
public class BQPEncoder
{
    /**
     * Decodes data[start..end): "=XX" gives the byte 0xXX and a soft line break ("=" CRLF) is
     * dropped. An "=" not followed by two hex digits is kept as it is.
     */
    public byte[] decode(byte[] data, int start, int end)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(end - start);
        int i = start;
        while (i < end)
        {
            if (data[i] == '=' && i + 2 < end && data[i + 1] == '\r' && data[i + 2] == '\n')
            {
                i += 3;
            }
            else if (data[i] == '=' && i + 2 < end && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0)
            {
                out.write(Character.digit(data[i + 1], 16) * 16 + Character.digit(data[i + 2], 16));
                i += 3;
            }
            else
            {
                out.write(data[i]);
                i++;
            }
        }
        return out.toByteArray();
    }
}
