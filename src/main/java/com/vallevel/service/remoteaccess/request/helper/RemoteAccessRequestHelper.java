/*
 * Queues the contact-activity refresh on the shared RequestManager, naming
 * RemoteAccessRequestFactory so the manager can build its connector.
 */
package com.vallevel.service.remoteaccess.request.helper;

import android.content.Context;

import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;

/**
 * Queues the remote-access requests.
 */
public class RemoteAccessRequestHelper extends BAbstractRequestHelper
{
    public static final int REFRESH_CONTACT_ACTIVITY = 47;

    private final RemoteAccessRequestFactory factory = new RemoteAccessRequestFactory();

    public RemoteAccessRequestHelper(Context context, RequestManager$RequestManagerShareObject shareObject, IResponseReceiver receiver)
    {
        super(context, shareObject, receiver);
    }

    /**
     * The contacts of contactsUrl changed since each of the three dates, through baseUrl/batch.
     */
    public void refreshContactActivity(String baseUrl, String contactsUrl, String date1, String date2, String date3)
    {
        // The id depends only on the two URLs, not on the dates, so a new refresh replaces the row
        // of the previous one.
        int operationId = getOperationId(REFRESH_CONTACT_ACTIVITY, new String[] { baseUrl, contactsUrl });
        // The five string slots carry the base URL, the contacts URL and the three dates. All int
        // slots are -1 and there is no bundle.
        insertRequest(factory, operationId, REFRESH_CONTACT_ACTIVITY, 3, baseUrl, contactsUrl, date1, date2, date3, -1, -1, -1, -1, -1, null);
    }
}
