/*
 * Decides on a background thread whether to show feedback after a transfer, then navigates when
 * done. doInBackground reads feedback_status and boolean resource e. It returns TRUE when e is set
 * and either the status is 0 or the type is 3, and on that path it logs the failed items of the
 * transfer passed first. onPostExecute then starts InAppFeedbackActivity with the same type.
 * Without feedback, it opens the content restore end screen for type 1, or the client exit screen
 * on a cleared task for types 0 and 3.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreEndActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.p2p.containers.Item;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.util.List;
import java.util.Map;

public class InAppFeedbackAsyncTask extends AsyncTask {

    private final Context context;

    private final PreferencesEndPoint preferencesEndPoint;

    /**
     * Passed on to the feedback activity as the feedback_type extra; 0, 1 and 3 are the only
     * values acted on.
     */
    public final int feedbackType;

    private static String TAG = InAppFeedbackAsyncTask.class.getSimpleName();


    @Override
    protected final Object doInBackground(Object[] objects) {
        // The transfer at params[0] is only read when feedback is to be shown. For example, status
        // 1 with type 3 and e set gives TRUE, while status 1 with type 0 gives FALSE.
        MobileContentTransfer[] params = (MobileContentTransfer[]) objects;
        final int feedbackStatus = preferencesEndPoint.getInt(
                "feedback_status", 0);

        log.debug(TAG, "feedbackStatus: %d", feedbackStatus);

        // feedback is enabled and either not submitted yet or of type 3
        if (context.getResources().getBoolean(R.bool.e)
                && (feedbackStatus == 0
                || feedbackType == 3)) {
            checkFailuresAppeared(params[0]);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    protected final void onPostExecute(Object o) {
        // The context may be an application context, which RestoreCompletedActivity passes, so
        // each intent carries FLAG_ACTIVITY_NEW_TASK.
        Boolean showFeedback = (Boolean) o;
        super.onPostExecute(showFeedback);
        if (showFeedback) {
            try {
                Intent intent = new Intent(context, InAppFeedbackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("feedback_type", feedbackType);
                context.startActivity(intent);
            } catch (Exception e) {
                log.debug(TAG, "Error starting activity", e);
            }
        } else {
            // Any type other than 0, 1 and 3 starts nothing here.
            if (feedbackType == 1) {

                Intent intent = new Intent(context, ContentRestoreEndActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (feedbackType == 0 ||
                    feedbackType == 3) {

                Intent intent = new Intent(context, ClientExitActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Any nonzero failed-item count counts as failure, and the detailed logging runs only then.
     */
    private boolean checkFailuresAppeared(MobileContentTransfer mobileContentTransfer) {
        final int failedItemsCount = mobileContentTransfer.getFailedItemsCount();
        log.debug(TAG, "getFailedItemsCount(): %d", failedItemsCount);
        final boolean failures = failedItemsCount != 0;
        logFailuresIfEnabled(mobileContentTransfer, failures);
        return failures;
    }

    private void logFailuresIfEnabled(final MobileContentTransfer mobileContentTransfer,
                                      final boolean failures) {
        // Runs only when there are failures and logging is on. It logs two sources: lists grouped
        // by container type with a zero-based index per item, and a flat map keyed by string.
        if (failures && log.isLoggingEnabled()) {
            Map<String, List<Item>> map = mobileContentTransfer.getFailedItemLists();
            if (map != null) {
                for (String containerType : map.keySet()) {
                    List<Item> failedItemsList = map.get(containerType);
                    log.debug(TAG, "failedItems: %s, size: %d", containerType,
                            failedItemsList.size());
                    for (int i = 0; i < failedItemsList.size(); i++) {
                        log.debug(TAG, "    %d. %s", i,
                                failedItemsList.get(i).toString());
                    }
                }
            }
            Map<String, com.minonia.p2p.containers.Item> logMap =
                    mobileContentTransfer.getFailedItemMap();
            if (logMap != null) {
                for (String s : logMap.keySet()) {
                    com.minonia.p2p.containers.Item item =
                            logMap.get(s);
                    log.debug(TAG, "failedItems: %s, %s", s, item.toString());
                }
            }
        }
    }

    public InAppFeedbackAsyncTask(final Log log, final Context context,
                                  final PreferencesEndPoint preferencesEndPoint,
                                  final int feedbackType) {
        super(log);
        this.context = context;
        this.preferencesEndPoint = preferencesEndPoint;
        this.feedbackType = feedbackType;
    }
}
