package com.minonia.syncdrive.android.nab.api;

import java.util.Map;

/**
 * The outcome of a NAB operation: a result code (0 OK, 3 failed, 4 too many devices), the value
 * it produced and details by name.
 */
public class OperationResult
{
    private int resultCode;
    private Object data;
    private Map<String, Object> details;

    public OperationResult()
    {
    }

    public OperationResult( int resultCode )
    {
        this.resultCode = resultCode;
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public void setResultCode( int resultCode )
    {
        this.resultCode = resultCode;
    }

    public Object getData()
    {
        return data;
    }

    public void setData( Object data )
    {
        this.data = data;
    }

    public Map<String, Object> getDetails()
    {
        return details;
    }

    public void setDetails( Map<String, Object> details )
    {
        this.details = details;
    }
}
