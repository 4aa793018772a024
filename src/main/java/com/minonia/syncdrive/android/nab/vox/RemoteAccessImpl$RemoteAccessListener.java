/*
 * Listens to the RemoteAccess service for RemoteAccessImpl.refreshActivity. On every state
 * callback with an observer present, it builds a result. On success it turns the list of contact
 * activities into a map keyed by ENabActivityPeriod. It unregisters itself only on
 * REFRESH_CONTACT_ACTIVITY_END. Since notifyEnd clears the observer, only the first callback after
 * a request reaches the caller, whatever its state.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.remoteaccess.IContactActivity;
import com.vallevel.api.remoteaccess.RemoteAccessException;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessRetCode;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.api.remoteaccess.RemoteAccessStateKey;
import com.minonia.syncdrive.android.nab.api.ENabActivityPeriod;
import com.minonia.syncdrive.android.nab.api.OperationResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class RemoteAccessImpl$RemoteAccessListener implements RemoteAccessObserver {

    final RemoteAccessImpl owner;

    public RemoteAccessImpl$RemoteAccessListener(RemoteAccessImpl owner) {
        this.owner = owner;
        owner.log.debug(RemoteAccessImpl.TAG, "register");
        try {
            // A failed registration is only logged, and refreshActivity still sends its request.
            this.owner.sdkAccess.getRemoteAccess().registerObserver(this);
        } catch (RemoteAccessException e) {
            this.owner.log.error(RemoteAccessImpl.TAG, "register", e, new Object[0]);
        }
    }

    /**
     * Unregister from the service.
     */
    public final void unregister() {
        owner.log.debug(RemoteAccessImpl.TAG, "unregister");
        try {
            this.owner.sdkAccess.getRemoteAccess().unregisterObserver(this);
        } catch (RemoteAccessException e) {
            this.owner.log.error(RemoteAccessImpl.TAG, "unregister", e, new Object[0]);
        }
    }

    /**
     * The method clones now so the caller's calendar is not changed. It steps back days with add,
     * which rolls across year ends. It matches only on year plus day of year, so the time of day
     * is ignored. Example: now is 3 January 2024 and days is 7, so the target is 27 December 2023;
     * a date on that day at any hour matches.
     */
    private static boolean isDaysBefore(Calendar now, Calendar given, int days) {
        Calendar day = (Calendar) now.clone();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return day.get(Calendar.YEAR) == given.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == given.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public final void onRemoteAccessState(RemoteAccessState remoteAccessState,
                        Map<RemoteAccessStateKey, Object> map) {
        // The end state unregisters the listener, but the code still falls through to report it.
        if (remoteAccessState == RemoteAccessState.REFRESH_CONTACT_ACTIVITY_END) {
            unregister();
        }
        if (owner.observer != null) {
            // The error code is cast without a null check, so every state map is expected to carry
            // ERROR_CODE.
            RemoteAccessRetCode errorCode =
                    (RemoteAccessRetCode) map.get(RemoteAccessStateKey.ERROR_CODE);
            OperationResult result = new OperationResult();
            if (errorCode.equals(RemoteAccessRetCode.NO_ERROR)) {
                result.setResultCode(0);
                // The raw response is set first and stays as data when it is null; a non-null list
                // is replaced by the period map below.
                result.setData(map.get(RemoteAccessStateKey.RESPONSE_VALUE));
                if (null != map.get(RemoteAccessStateKey.RESPONSE_VALUE)) {
                    // Current time, against which each activity's date is compared.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    ArrayList<IContactActivity> responseValue = (ArrayList<IContactActivity>) map
                            .get(RemoteAccessStateKey.RESPONSE_VALUE);
                    if (responseValue != null) {
                        Map<ENabActivityPeriod, NabActivityPeriodImpl> objectToReturn
                                = new HashMap<ENabActivityPeriod, NabActivityPeriodImpl>(responseValue.size());
                        // An activity goes to TODAY when its date equals today's, to
                        // SEVENDAYS when it is exactly 7 days earlier, and to THIRTYDAYS when it is
                        // exactly 30 days earlier. Any other day is skipped. Example: today is day 100;
                        // day 93 goes to SEVENDAYS, day 95 is dropped. A later activity for the
                        // same period overwrites an earlier one.
                        for (IContactActivity contact : responseValue) {
                            // The date is taken as epoch milliseconds, the unit setTimeInMillis
                            // expects.
                            long indexTimeStamp = contact.getDate();

                            NabActivityPeriodImpl vs = new NabActivityPeriodImpl(contact.getCount(), contact.getThumbnails());
                            Calendar calendargiven = Calendar.getInstance();
                            calendargiven.setTimeInMillis(indexTimeStamp);

                            // Today is checked first, so an activity falls into at most one
                            // period.
                            if (isDaysBefore(calendar, calendargiven, 0)) {
                                objectToReturn.put(ENabActivityPeriod.TODAY, vs);

                            } else if (isDaysBefore(calendar, calendargiven, 7)) {

                                objectToReturn.put(ENabActivityPeriod.SEVENDAYS, vs);

                            } else if (isDaysBefore(calendar, calendargiven, 30)) {

                                objectToReturn.put(ENabActivityPeriod.THIRTYDAYS, vs);


                            }
                        }
                        // The map can be empty when no activity falls on one of the three days.
                        result.setData(objectToReturn);
                    } else {
                        owner.log.warn(RemoteAccessImpl.TAG, "onRemoteAccessState, ne response value");
                    }
                }
            } else {
                owner.log.debug(RemoteAccessImpl.TAG, "onRemoteAccessState, error = " + errorCode);
                // The error code goes only to the log; the caller sees 3.
                result.setResultCode(3);
            }
            owner.notifyEnd(result);
        }

    }
}
