package com.vallevel.service.request;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * The requests table: the status and response of each operation. A response is told to the
 * observers of the operation's row.
 */
public class RequestTools
{
    public static Uri getContentUri()
    {
        return Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthority() + "/request/requests");
    }

    /**
     * A new row of status 1 (queued) for the operation, replacing an earlier one of that id.
     */
    public static Uri insertRequest(Context context, int operationId, int requestType)
    {
        Uri row = ContentUris.withAppendedId(getContentUri(), operationId);
        // Deleting first lets an operation queued again under the same id start from a fresh row,
        // with no old response, error type or retries.
        context.getContentResolver().delete(row, null, null);
        ContentValues values = new ContentValues();
        values.put("_id", operationId);
        values.put("type", requestType);
        values.put("status", 1);
        // Returns what the resolver's insert returns for the table URI.
        return context.getContentResolver().insert(getContentUri(), values);
    }

    public static boolean setRequestResponse(Context context, int operationId, int status, String response, int errorType, int retries)
    {
        Uri row = ContentUris.withAppendedId(getContentUri(), operationId);
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("response", response);
        values.put("errortype", errorType);
        values.put("retries", retries);
        boolean updated = context.getContentResolver().update(row, values, null, null) > 0;
        // Only a changed row is notified, so a response for a deleted row reaches no helper.
        if (updated)
            context.getContentResolver().notifyChange(row, null);
        return updated;
    }

    public static boolean updateRequestStatus(Context context, int operationId, int status)
    {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Nothing is notified here, so BAbstractRequestHelper hears nothing of a status-only
        // change. Returns false when no row has this id.
        return context.getContentResolver().update(ContentUris.withAppendedId(getContentUri(), operationId), values, null, null) > 0;
    }
}
