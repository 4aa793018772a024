/*
 * Base for transfer-progress screens. It receives progress broadcasts from the transfer service
 * and turns each bundle into totals, an estimated time left and the current category, which it
 * hands to the subclass's updateProgress. onCreate calls relaunchApp and then initViews, and seeds
 * the wire statistic from the service baseline. onTransferReady registers a single receiver that
 * forwards each broadcast as a message to a Handler, then starts the remote transfer, naming the
 * progress and cancel actions. The handler reports a lost connection when totals are missing or
 * errors pile up. The receiver is unregistered in onDestroy.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;

import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Status;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.WireStatistic;

public abstract class AbstractTransferInProgressActivity extends ContentTransferBaseActivity {

    /**
     * Message what-value for forwarded progress broadcasts; the handler returns false for any
     * other value.
     */
    private static final int MSG_WHAT = 245;
    /**
     * The receiver filters on this action, and the service is asked to broadcast progress with it;
     * the cancel action is passed in the same startTransfer call.
     */
    private static final String BROADCAST_PROGRESS_ACTION = "com.minonia.p2p.TRANSFER_PROGRESS";
    private static final String CANCEL_RESTORE_ACTION = "com.minonia.p2p.CANCEL_RESTORE";
    /**
     * Update interval passed to the service on every startTransfer call.
     */
    private static final int PROGRESS_UPDATE_MILLIS = 5120;

    private BroadcastReceiver progressReceiver;
    Handler handler;
    /**
     * Running total of item errors across consecutive progress bundles; any bundle that reports
     * none resets it to zero.
     */
    int errorCount;

    /**
     * Once errorCount reaches this value, progress is no longer forwarded and, outside OTG mode,
     * the connection-lost path runs instead.
     */
    private final int maxErrors = 10;

    protected abstract void relaunchApp();

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must exist before initViews looks up views, so relaunchApp runs first.
        relaunchApp();

        initViews();

        try {
            if (remoteService != null) {
                // A positive baseline from the service is added to wireStatistic before any
                // broadcast arrives (the log treats it as bytes per second); a RemoteException
                // simply skips this step.
                if (remoteService.getStatisticsBaseline() > 0) {
                    wireStatistic.add(1000, (remoteService.getStatisticsBaseline()));
                    mLog.debug(TAG, "accumulate perceived service speed=%d (bytes/sec)", (remoteService.getStatisticsBaseline()));
                }
            }
        } catch (RemoteException e) {
            // ignore
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only once onTransferReady has run, so it is unregistered only when
        // it is set.
        if (progressReceiver != null) {
            unregisterReceiver(progressReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onTransferReady() {
        try {
            IntentFilter filter = createProgressFilter();
            // The receiver and handler are created once; a repeat call reuses them and only starts
            // the transfer again.
            if (progressReceiver == null) {
                progressReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The receiver does no work itself: it copies the bundle under the
                        // progress extra into a message, and the handler's callback processes it.
                        Message msg = handler.obtainMessage(MSG_WHAT);
                        msg.setData(intent.getBundleExtra("progress"));
                        handler.sendMessage(msg);
                    }
                };
                // From Android 13 (TIRAMISU) a runtime receiver must declare whether it is
                // exported; NOT_EXPORTED keeps other apps from sending it progress broadcasts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(progressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(progressReceiver, filter);
                }
            }
            if (handler == null) {
                handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        boolean result = true;

                        switch (msg.what) {
                            case MSG_WHAT:
                                Bundle b = msg.getData();
                                Status itemStatus = (Status) b.getSerializable("item_status");
                                AllTransferableCategories tallies = (AllTransferableCategories) b.getSerializable("tallies");
                                String currentCategory = b.getString("item_category_name");
                                WireStatistic ws = (WireStatistic) b.getSerializable("wireStatistic");
                                if (ws != null) {
                                    wireStatistic.add(ws);
                                }

                                // For example, bundles reporting 4, 3 and 3 errors bring
                                // errorCount to 10, which stops updates; a bundle reporting 0 in
                                // between would reset the count.
                                int cerrors = b.getInt("item_error_count");
                                if (cerrors > 0) {
                                    errorCount += cerrors;
                                } else {
                                    errorCount = 0;
                                }

                                // Without a tallies object, the totals are rebuilt from the item
                                // status's categories.
                                if (itemStatus != null && tallies == null) {
                                    tallies = mMobileContentTransferUtils.toTransferableCategories(itemStatus.getCategories());
                                }

                                if (tallies != null && errorCount < maxErrors) {
                                    long tottSize = tallies.getSizeInBytes();
                                    long firstUpdatedTotSize = tallies.getBytesTransferred();
                                    long currentBytesRemaining = tallies.getBytesRemaining();
                                    long etaInMilis = wireStatistic.calculateMilliseconds(currentBytesRemaining);
                                    // When this bundle has no wire statistic but does have an item
                                    // status, the status's own ETA replaces the one computed from
                                    // the accumulated statistics.
                                    if (null == ws && null != itemStatus) {
                                        etaInMilis = itemStatus.getEta();
                                    }

                                    // For example, a 2,500 ms estimate with bytes still remaining
                                    // is shown as 3,500 ms; with nothing remaining, the estimate
                                    // stays as computed.
                                    if (currentBytesRemaining > 0) {
                                        // add time to ensure > 0 so we don't show 0:00 remaining
                                        etaInMilis += 1000;
                                    }
                                    
                                    TransferableCategory currentCat = null;
                                    // An empty category name leaves currentCat null, so
                                    // updateProgress receives no current category.
                                    if (!TextUtils.isEmpty(currentCategory)) {
                                        if (!isMessageCategory(currentCategory)) {
                                            // A category that is not a message category is matched
                                            // by exact name; if nothing matches, currentCat stays
                                            // null.
                                            for (int i = 0; i < tallies.size(); i++) {
                                                TransferableCategory mpt = tallies.get(i);
                                                if (mpt.getName().equals(currentCategory)) {
                                                    currentCat = mpt;
                                                    break;
                                                }
                                            }
                                        } else {
                                            // we are transferring messages, combine all message categories
                                            // so that percentages look right to the user
                                            int count = 0;
                                            long size = 0L;
                                            long remaining = 0L;
                                            int transferedFiles = 0;

                                            // For example, two message categories of 30 and 20
                                            // items, with 10 and 5 transferred, become one
                                            // messages.sync category of 50 items with 15
                                            // transferred.
                                            for (int i = 0; i < tallies.size(); i++) {
                                                TransferableCategory mpt = tallies.get(i);
                                                if (isMessageCategory(mpt.getName())) {
                                                    count += mpt.getCount();
                                                    size += mpt.getSizeInBytes();
                                                    remaining += mpt.getRemaining();
                                                    transferedFiles += mpt.getTransferredFiles();
                                                }
                                            }
                                            currentCat = new TransferableCategory("messages.sync",
                                                    count,
                                                    size,
                                                    remaining);
                                            currentCat.setTransferredFiles(transferedFiles);
                                        }
                                    }
                                    updateProgress(tallies,
                                            etaInMilis,
                                            currentCat,
                                            firstUpdatedTotSize,
                                            tottSize);
                                    mLog.debug(TAG, "updateProgress(UI): wirestats bytes remaining=%d, eta=%d, formatted=%s",
                                            currentBytesRemaining, etaInMilis, MobileContentTransferUtils.formatDuration(etaInMilis));
                                } else if (!isOtgModeActive()) {
                                    String status = (itemStatus == null) ? "Unavail" :
                                            ((itemStatus.getStatus() == null) ?
                                                    "Undef" :
                                                    itemStatus.getStatus().toString());
                                    mLog.debug(TAG, "updateProgress(LOST CONNECTION): status=%s, countedErrors=%d", status,
                                            errorCount);
                                    showConnectionLost();
                                }
                                break;

                            default:
                                result = false;
                                break;
                        }

                        return result;
                    }
                });
            }
            // In OTG mode the service is started directly; otherwise the start goes through
            // startProgressService, which subclasses can override. Both calls pass the storage
            // directory path, the two actions, the interval and the peer and cancel flags.
            if (isOtgModeActive()) {
                if (remoteService != null) {
                    remoteService.startTransfer(mMobileContentTransferUtils.getStorageDirectory().getAbsolutePath(),
                            BROADCAST_PROGRESS_ACTION,
                            CANCEL_RESTORE_ACTION, PROGRESS_UPDATE_MILLIS, isConnectedToPeer(), isTransferCancelled());
                }
            } else {
                startProgressService();
            }
        } catch (RemoteException e) {
            mLog.error(TAG, "ERROR, onServiceConnected()", e);
        }
    }

    /**
     * Subclasses can override this to listen for other actions, but the service is still told to
     * broadcast BROADCAST_PROGRESS_ACTION.
     */
    protected IntentFilter createProgressFilter() {

        return new IntentFilter(BROADCAST_PROGRESS_ACTION);
    }

    /**
     * Does nothing while remoteService is null.
     */
    protected void startProgressService() throws RemoteException {
        if (remoteService != null) {
            remoteService.startTransfer(mMobileContentTransferUtils.getStorageDirectory().getAbsolutePath(),
                    BROADCAST_PROGRESS_ACTION, CANCEL_RESTORE_ACTION,
                    PROGRESS_UPDATE_MILLIS, isConnectedToPeer(), isTransferCancelled());
        }
    }

    protected abstract boolean isConnectedToPeer();

    protected abstract boolean isTransferCancelled();

    /**
     * Method used to update the progress.
     */
    protected abstract void updateProgress(AllTransferableCategories trans,
            long timeleft,
            TransferableCategory category,
            long lastupdate,
            long docSize);

    /**
     * Method used to stop the transfer.
     */
    public final void stopTransfer() {
        // cancelTransfer runs on a new thread so the caller does not wait on the remote call; any
        // exception is logged and dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (remoteService != null) {
                        remoteService.cancelTransfer();
                    }
                } catch (Exception e) {
                    mLog.error(TAG, "ERROR stopTransfer()", e);
                }
            }
        }).start();
    }

    /**
     * Show connection lost dialog
     */
    protected abstract void showConnectionLost();

}
