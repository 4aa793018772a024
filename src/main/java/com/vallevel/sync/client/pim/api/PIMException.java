package com.vallevel.sync.client.pim.api;

/**
 * A failed operation on the device's PIM data; the message carries its error code.
 */
public class PIMException extends Exception
{
    public PIMException(String message, int errorCode)
    {
        super(message + " (" + errorCode + ")");
    }
}
