/*
 * Asks the server, through one queued batch request, how many of the user's contacts changed since
 * local midnight, since 7 days ago and since 30 days ago. It then reports the result to the
 * registered observers. refreshContactActivity fixes the three period starts in periods and queues
 * the request through RemoteAccessRequestHelper. That helper calls onResponse when the request's
 * row changes. On success, the counts and icon URIs are read back from this manager's preferences
 * file, keyed by the query names, and become one TContactActivity per period; on failure, only a
 * RemoteAccessRetCode goes out in the same state event.
 */
package com.vallevel.service.remoteaccess;

import android.content.Context;

import com.vallevel.api.remoteaccess.IContactActivity;
import com.vallevel.api.remoteaccess.RemoteAccess;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.vallevel.service.remoteaccess.request.helper.RemoteAccessRequestHelper;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.RequestManager;
import com.vallevel.tools.DateTools;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The remote access behind the RemoteAccess API: counts the user's contacts on the server changed
 * today, in the last 7 and in the last 30 days, with the icons of the latest ones.
 */
public class RemoteAccessManager implements RemoteAccess, BAbstractRequestHelper.IResponseReceiver
{
    /** Names of the batch queries; the preferences of their results start with them. */
    public static final String QRETRIEVE_PERIOD1 = "qRetrievePeriod1";
    public static final String QRETRIEVE_PERIOD2 = "qRetrievePeriod2";
    public static final String QRETRIEVE_PERIOD3 = "qRetrievePeriod3";
    public static final String QRETRIEVE_6 = "qRetrieve6";
    /**
     * A stored value's key is a query name, then one of these suffixes, then for per-contact
     * values a 1-based index, e.g. qRetrieve6_iconuri1 or qRetrievePeriod2_contentrange.
     */
    public static final String PREF_DATE = "_date";
    public static final String PREF_CONTENTRANGE = "_contentrange";
    public static final String PREF_ICONURI = "_iconuri";
    public static final String PREF_ICONETAG = "_iconetag";

    private static final String PREFS_FILE = "remoteaccessmanagerprefsfile";
    /**
     * One day in milliseconds, 86,400,000. It is computed as a long, so 30 days (2,592,000,000)
     * does not overflow an int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context;
    private final RequestManager requestManager;
    private final RemoteAccessRequestHelper helper;
    /**
     * The list is copy-on-write, so onResponse iterates a snapshot and an observer may unregister
     * itself inside its callback.
     */
    private final List<RemoteAccessObserver> observers = new CopyOnWriteArrayList<RemoteAccessObserver>();
    /**
     * Start times in milliseconds of the three periods, in the order today, 7 days, 30 days.
     * refreshContactActivity sets them and getContactActivities reads them, so a successful
     * response must follow a refresh.
     */
    private long[] periods;

    public RemoteAccessManager(Context context, RequestManager requestManager)
    {
        this.context = context;
        this.requestManager = requestManager;
        helper = new RemoteAccessRequestHelper(context, requestManager.getShareObject(), this);
    }

    @Override
    public void registerObserver(RemoteAccessObserver observer)
    {
        observers.add(observer);
    }

    @Override
    public void unregisterObserver(RemoteAccessObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * Counts the contacts of the user's address book changed since midnight, 7 and 30 days ago.
     */
    @Override
    public void refreshContactActivity()
    {
        // Today's midnight in the default time zone. The other two periods count back from the
        // current instant, not from midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        // E.g. now = 1,000,000,000,000 gives 999,395,200,000 for 7 days and 997,408,000,000 for 30
        // days.
        periods = new long[] { midnight.getTimeInMillis(), now - 7 * DAY, now - 30 * DAY };
        // The address book URL comes from another preferences file. It is null when that file
        // holds none, and is passed on as is.
        String contactsUrl = new SharedPreferencesManager(context, "userdirectorymanagerprefsfile").getString("prefurladdressbook", null);
        helper.refreshContactActivity(requestManager.getShareObject().getServiceUrl(), contactsUrl,
                DateTools.formatStatusDate(periods[0]), DateTools.formatStatusDate(periods[1]), DateTools.formatStatusDate(periods[2]));
    }

    @Override
    public void onResponse(int operationId, int requestType, int status, String response, int errorType)
    {
        // One map is built per response and handed to every observer.
        Map<RemoteAccessStateKey, Object> informations = new HashMap<RemoteAccessStateKey, Object>();
        // Status 0 is taken as success; any other status reports only the error code derived from
        // errorType.
        if (status == 0)
        {
            informations.put(RemoteAccessStateKey.ERROR_CODE, RemoteAccessRetCode.NO_ERROR);
            informations.put(RemoteAccessStateKey.RESPONSE_VALUE, getContactActivities());
        }
        else
        {
            informations.put(RemoteAccessStateKey.ERROR_CODE, getRetCode(errorType));
        }
        for (RemoteAccessObserver observer : observers)
        {
            observer.onRemoteAccessState(RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END, informations);
        }
    }

    /**
     * The three periods from the stored counts; each with the icons of the contacts changed in it.
     */
    private ArrayList<IContactActivity> getContactActivities()
    {
        SharedPreferencesManager prefs = new SharedPreferencesManager(context, PREFS_FILE);
        String[] queries = { QRETRIEVE_PERIOD1, QRETRIEVE_PERIOD2, QRETRIEVE_PERIOD3 };
        ArrayList<IContactActivity> activities = new ArrayList<IContactActivity>();
        for (int p = 0; p < queries.length; p++)
        {
            String since = DateTools.formatStatusDate(periods[p]);
            ArrayList<String> thumbnails = new ArrayList<String>();
            // Icon entries are numbered from 1 and read up to the first index with no icon URI;
            // e.g. with indices 1 to 3 set, the loop stops at 4. Every period scans the same
            // entries.
            for (int i = 1; prefs.getString(QRETRIEVE_6 + PREF_ICONURI + i, null) != null; i++)
            {
                String date = prefs.getString(QRETRIEVE_6 + PREF_DATE + i, null);
                // Dates are compared as strings, so an entry counts for a period when its stored
                // date sorts at or after the period start as DateTools formats it. Entries without
                // a date are skipped.
                if (date != null && date.compareTo(since) >= 0)
                    thumbnails.add(prefs.getString(QRETRIEVE_6 + PREF_ICONURI + i, null));
            }
            // The count is the period query's stored Content-Range total, or 0 when none was
            // stored.
            activities.add(new TContactActivity(periods[p], prefs.getInt(queries[p] + PREF_CONTENTRANGE, 0), thumbnails));
        }
        return activities;
    }

    /**
     * 401 and 403 are HTTP refusals of the credentials and 503 an unavailable server. 20 is the
     * network error that RequestManager.canLaunchRequest returns, and any other value becomes a
     * request error.
     */
    private static RemoteAccessRetCode getRetCode(int errorType)
    {
        switch (errorType)
        {
            case 401:
            case 403:
                return RemoteAccessRetCode.ERROR_AUTHENTICATION;
            case 20:
                return RemoteAccessRetCode.ERROR_NETWORK;
            case 503:
                return RemoteAccessRetCode.ERROR_SERVER;
            default:
                return RemoteAccessRetCode.ERROR_REQUEST;
        }
    }
}
