/*
 * Queues requests through a RequestManager's share object and delivers their results back to one
 * receiver. insertRequest packs its arguments into an intent, records the operation id and hands
 * the intent to the share object. A content observer on the requests table, registered in the
 * constructor, hears each changed row. Rows of operations this helper queued are read and passed
 * to IResponseReceiver.onResponse; all others are ignored. Operation ids are stable hashes of the
 * operation and its keys, so queueing the same operation again reuses its id.
 */
package com.vallevel.service.request;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the helpers that queue requests of one family through a RequestManager and hear their
 * responses.
 */
public abstract class BAbstractRequestHelper
{
    /**
     * Hears the response of each request the helper queued.
     */
    public interface IResponseReceiver
    {
        /**
         * operationId is the row id and requestType its type column; status and errorType are as
         * RequestTools.setRequestResponse stored them. response may be null.
         */
        void onResponse(int operationId, int requestType, int status, String response, int errorType);
    }

    protected final Context _context;
    protected final RequestManager$RequestManagerShareObject _requestManagerShareObject;
    protected final IResponseReceiver _responseReceiver;
    /**
     * Ids of the operations queued here. The set is synchronized because the content observer may
     * read it on another thread. Ids stay in the set, so each later notified change of the same
     * row is reported again.
     */
    private final Set<Integer> operationIds = Collections.synchronizedSet(new HashSet<Integer>());

    public BAbstractRequestHelper(Context a_Context, RequestManager$RequestManagerShareObject a_RequestManagerShareObject, IResponseReceiver a_ResponseReceiver)
    {
        _context = a_Context;
        _requestManagerShareObject = a_RequestManagerShareObject;
        _responseReceiver = a_ResponseReceiver;
        // With no Handler, onChange runs on the thread that delivers the notification. Descendants
        // are included so that each row URI under the table reaches it.
        a_Context.getContentResolver().registerContentObserver(RequestTools.getContentUri(), true, new ContentObserver(null)
        {
            @Override
            public void onChange(boolean selfChange, Uri uri)
            {
                onRequestChanged(uri);
            }
        });
    }

    /**
     * Tells the receiver the response of an operation this helper queued.
     */
    private void onRequestChanged(Uri row)
    {
        // The last path segment is the operation id, as in the row URIs that setRequestResponse
        // notifies. Changes to other helpers' operations stop here.
        if (!operationIds.contains(Integer.valueOf(row.getLastPathSegment())))
            return;
        // The column order fixes the indices read below: 0 id, 1 type, 2 status, 3 response, 4
        // errortype.
        Cursor cursor = _context.getContentResolver().query(row, new String[] { "_id", "type", "status", "response", "errortype" }, null, null, null);
        if (cursor == null)
            return;
        try
        {
            if (cursor.moveToFirst())
                _responseReceiver.onResponse(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getInt(4));
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * The id of an operation: the same operation with the same keys gets the same id.
     */
    protected int getOperationId(int a_Operation, String[] a_Keys)
    {
        // The sign bit is masked so ids are never negative; e.g. a hash of -5 becomes
        // 2,147,483,643.
        return (a_Operation + "|" + Arrays.toString(a_Keys)).hashCode() & 0x7fffffff;
    }

    protected void insertRequest(IRequestFactory a_Factory, int a_OperationId, int a_RequestType, int a_RequestMode,
            String a_String0, String a_String1, String a_String2, String a_String3, String a_String4,
            int a_Int0, int a_Int1, int a_Int2, int a_Int3, int a_Int4, Bundle a_Bundle)
    {
        Intent intent = new Intent();
        intent.putExtra(TRequestData.EXTRA_OPERATION_ID, a_OperationId);
        intent.putExtra(TRequestData.EXTRA_TYPE, a_RequestType);
        intent.putExtra(TRequestData.EXTRA_MODE, a_RequestMode);
        // Only the factory's class name travels in the intent, not the instance.
        intent.putExtra(TRequestData.EXTRA_FACTORY, a_Factory.getClass().getName());
        intent.putExtra(TRequestData.EXTRA_STRINGS, new String[] { a_String0, a_String1, a_String2, a_String3, a_String4 });
        intent.putExtra(TRequestData.EXTRA_INTS, new int[] { a_Int0, a_Int1, a_Int2, a_Int3, a_Int4 });
        intent.putExtra(TRequestData.EXTRA_BUNDLE, a_Bundle);
        // The id is recorded before the request is handed over, so a response written while
        // addRequest is still running is not dropped by onRequestChanged.
        operationIds.add(a_OperationId);
        _requestManagerShareObject.addRequest(intent);
    }
}
