/*
 * Reads the request extras that BAbstractRequestHelper.insertRequest puts on an intent. The scalar
 * fields are copied once in the constructor; the array and bundle parameters are read from the
 * intent on each getter call.
 */
package com.vallevel.service.request;

import android.content.Intent;
import android.os.Bundle;

/**
 * A queued request as its intent carries it.
 */
public class TRequestData
{
    /**
     * Keys of the extras; insertRequest and this class must use the same names.
     */
    static final String EXTRA_OPERATION_ID = "com.vallevel.request.operationid";
    static final String EXTRA_RETRY_POLICY = "com.vallevel.request.retrypolicy";
    static final String EXTRA_TYPE = "com.vallevel.request.type";
    static final String EXTRA_MODE = "com.vallevel.request.mode";
    static final String EXTRA_FACTORY = "com.vallevel.request.factory";
    static final String EXTRA_STRINGS = "com.vallevel.request.strings";
    static final String EXTRA_INTS = "com.vallevel.request.ints";
    static final String EXTRA_LONGS = "com.vallevel.request.longs";
    static final String EXTRA_BUNDLE = "com.vallevel.request.bundle";

    public int OperationId;
    /**
     * How many times a request that could not reach the server is played again.
     */
    public int RetryPolicy;
    public int RequestType;
    public int RequestMode;
    /**
     * The class name of the request's IRequestFactory.
     */
    public String RequestFactory;

    private final Intent intent;

    public TRequestData(Intent intent)
    {
        this.intent = intent;
        // Each int field is 0 when the intent carries no such extra.
        OperationId = intent.getIntExtra(EXTRA_OPERATION_ID, 0);
        RetryPolicy = intent.getIntExtra(EXTRA_RETRY_POLICY, 0);
        RequestType = intent.getIntExtra(EXTRA_TYPE, 0);
        RequestMode = intent.getIntExtra(EXTRA_MODE, 0);
        // Null when the intent names no factory.
        RequestFactory = intent.getStringExtra(EXTRA_FACTORY);
    }

    public String[] getStringParameters()
    {
        // Each getter returns null when its extra is absent.
        return intent.getStringArrayExtra(EXTRA_STRINGS);
    }

    public int[] getIntParameters()
    {
        return intent.getIntArrayExtra(EXTRA_INTS);
    }

    public long[] getLongParameters()
    {
        // insertRequest puts no long array, so requests it queues return null here.
        return intent.getLongArrayExtra(EXTRA_LONGS);
    }

    public Bundle getBundleparameter()
    {
        return intent.getBundleExtra(EXTRA_BUNDLE);
    }
}
