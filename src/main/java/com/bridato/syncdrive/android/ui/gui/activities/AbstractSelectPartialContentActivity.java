/*
 * Shows the categories found on a source device as a checkable list and starts the transfer of the
 * checked ones. Progress broadcasts carry a partial inventory string. The first one builds the
 * adapter through initAdapterFromPartialCatalog, and later ones merge fresh counts into it, while
 * loadAdapterFinal or updateAdapterFinal rebuild it from getStandardItems. Each build fills a
 * key-to-MctSelection map over NOT_FOUND placeholders, folds SMS and MMS into one messages row,
 * sorts by categoryOrder and broadcasts the totals. adapterReady, isNotifyEnabled and the static
 * isDefaultEnabled link the list callbacks to startTransfer, which may first show a warning or
 * request the default messaging app role.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningResultActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.minonia.mct.sdk.messaging.DefaultMessagingAppUtils;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter;
import com.minonia.mct.ui.adapters.ContentSelectionAdapter$OnItemListener;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.mct.ui.adapters.MctSelection$SelectionType;
import com.minonia.mct.ui.controls.TransferContentSpinner;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.utilities.QRCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class AbstractSelectPartialContentActivity extends MctContentRetrievingAbstractActivity {
    private static final String LOG_TAG = "AbstractSelectPartialContentActivity";

    /**
     * Check states to re-apply after a final rebuild. Entries are matched to new rows by key, and
     * rows without a matching key keep the state they were built with.
     */
    public ArrayList<MctSelection> savedSelections;

    /**
     * Replaced wholesale by each full build. While it is null, the progress receiver builds it;
     * once it is set, later broadcasts only merge counts into it. Many methods dereference it
     * without a check, so they rely on a build having run.
     */
    public ContentSelectionAdapter contentAdapter;

    protected ListView selectionListView;

    protected TextView etaTextView;

    protected TextView checkedSizeTextView;

    protected TextView totalCountTextView;

    protected TextView selectedCountTextView;

    protected TextView timeTextView;

    protected TextView scanStatusTextView;

    protected TextView spaceTextView;

    protected TextView remainingTextView;

    protected TextView sizeTextView;

    public TransferContentSpinner timeSpanSpinner;

    protected Button selectButton;

    protected Button secondaryButton;

    protected View progressView;

    /**
     * Null until one of the load methods runs. The messaging-app result handler and
     * updateAdapterFinal both reuse whichever instance was built last.
     */
    protected ContentSelectionAdapter$OnItemListener itemListener;

    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    protected ToastFactory mToastFactory;

    @Inject
    protected DebugProperties mDebugProperties;

    public QRCode.Os sourceOs;

    /**
     * Set in onCreate before initViews and before the receiver is registered, so every sort has an
     * order to read.
     */
    protected List<String> categoryOrder;

    /**
     * Byte cap checked by canTransfer. Until loadTransferLimit runs it is 0, and 0 means no cap is
     * applied.
     */
    protected long transferLimitBytes = 0;

    /**
     * Read once in onCreate; when false, no menu is inflated and menu selections are ignored.
     */
    private boolean showOptionsMenu;

    /**
     * Drives the enabled state of the start menu item. onCreate clears it until the first adapter
     * build, and the progress receiver sets it again.
     */
    private boolean optionsMenuEnabled = true;

    /**
     * Set when a NON_TRANSFERABLE contacts row is built. Together with
     * nonTransferableWarningShown, it makes startTransfer show the warning screen before the
     * transfer.
     */
    private boolean hasNonTransferable = false;

    /**
     * Set either by opening the info of the non-transferable row or by startTransfer itself, and
     * never cleared in this class, so the warning appears only once per instance.
     */
    boolean nonTransferableWarningShown = false;

    /**
     * Gates startTransfer and the time span spinner. It is reset in onCreate and becomes true only
     * in onAdapterReady.
     */
    boolean adapterReady = false;
    private long startTimeMillis = 0;
    /**
     * Created and registered once in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver contentProgressReceiver;

    /**
     * Makes the progress dialog dismissal and the onPartialLoaded hook run for the first handled
     * progress broadcast only.
     */
    boolean partialInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset before anything else, so the spinner listener and startTransfer ignore input until
        // the first adapter build calls onAdapterReady.
        adapterReady = false;
        setContentView(R.layout.s);

        startTimeMillis = System.currentTimeMillis();

        // Messages start enabled. Later builds clear isNotifyEnabled through
        // disableMessageTransfer when messages cannot or should not be sent.
        isNotifyEnabled = true;

        // Read once here; onCreateOptionsMenu and onOptionsItemSelected both check this flag.
        showOptionsMenu = getResources().getBoolean(R.bool.W);

        Bundle extras = getIntent().getExtras();

        // With no extras, the source is treated as unknown with an empty address. If extras exist
        // but lack a key, the cast yields null, which the log line below allows for.
        if (extras != null) {
            sourceOs = (QRCode.Os) extras.get("SOURCE_PARAMETER_QRCODE_OS_OBJ");
            serverIp = (String) extras.get("SOURCE_PARAMETER_QRCODE_IP_OBJ");
        } else {
            sourceOs = QRCode.Os.unknown;
            serverIp = "";
        }

        mLog.debug(LOG_TAG, "SOURCE OS == %s, manufacturer == %s",
              sourceOs != null ? sourceOs.toString() : "NULL, ie UNKNOWN", Build.MANUFACTURER);

        // Resolved before any sorting, because the comparator looks keys up in this list by index.
        categoryOrder = Arrays.asList(getResources().getStringArray(R.array.m));

        mPermissionHelper.init();

        // Views must exist before the receiver is registered, since its handler touches
        // selectionListView, the buttons and the spinner.
        initViews();

        // The null check keeps this instance from creating or registering a second receiver.
        if (contentProgressReceiver == null) {
            partialInitialized = false;

            contentProgressReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Only broadcasts carrying the progress-percentage extra are handled. The
                    // partial-inventory extra may be missing, in which case it is null.
                    if (intent.hasExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA")) {
                        intent.getIntExtra("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS_PERCENTAGE.EXTRA", 0);
                        // Entries in the inventory text are separated by ';' and fields by ':', in
                        // the form name:count:status, and blanks around either separator are
                        // ignored. For example, 'photos.sync : 40 : 1; music.sync:3:0' yields two
                        // entries.
                        String partialInventory = intent.getStringExtra("partial-inventory");

                        // The first handled broadcast closes the progress dialog and runs the
                        // onPartialLoaded hook before the list is touched.
                        if (!partialInitialized) {
                            dismissProgressDialog();
                            partialInitialized = true;
                            onPartialLoaded();
                        }
                        mLog.debug(LOG_TAG, "loadAdapterPartial(" + partialInventory + ")");

                        // The first broadcast builds the adapter, then onAdapterReady sets
                        // adapterReady and loads the transfer limit, and the menu is re-enabled.
                        // initAdapterFromPartialCatalog creates the adapter even for an empty
                        // inventory, so every later broadcast takes the merge branch.
                        if (contentAdapter == null) {
                            initAdapterFromPartialCatalog(partialInventory);
                            onAdapterReady();
                            optionsMenuEnabled = true;
                            invalidateOptionsMenu();
                        } else {
                            // The merge starts from fresh NOT_FOUND placeholders, which the rows
                            // already in the adapter then replace by key. Categories the adapter
                            // lacks still show a row.
                            HashMap<String, MctSelection> hashMap = createDefaultSelections(true);

                            for (MctSelection oldselection: filterCategoriesForOs(contentAdapter.getAllItems(), sourceOs)) {
                                hashMap.put(oldselection.getKey(), oldselection);
                            }

                            for (MctSelection mctSelection : hashMap.values()) {
                                // categories missing from the partial inventory
                                // should not look like they contain items
                                mctSelection.clearCount();
                            }

                            // parse partial-inventory and update counts
                            List<String> items = Arrays.asList(
                                    (partialInventory != null ? partialInventory : "").split("\\s*;\\s*"));

                            // All counts were just reset to zero, so a category absent from this
                            // inventory ends up with count 0.
                            final int itemCount = items.size();
                            for (int i = 0; i < itemCount; i++) {

                                // An entry without exactly three fields, or with a non-numeric
                                // count, is skipped, and its row keeps the zero count set above.
                                List<String> values = Arrays.asList(items.get(i).split("\\s*:\\s*"));

                                if (values.size() != 3) {
                                    continue;
                                }

                                String categoryName = values.get(0);
                                Integer categoryCount = parseCount(values.get(1));
                                if (categoryCount == null) {
                                    continue;
                                }
                                String categoryStatus = values.get(2);

                                mLog.debug(LOG_TAG, "parsed category name=%s, count=%d, status=%s",
                                        categoryName, categoryCount, categoryStatus);

                                // SMS and MMS counts are aggregated into the messages selection
                                if (categoryName.equals("sms.sync") ||
                                        categoryName.equals("mms.sync") ||
                                        categoryName.equals("mms.sync.attachments")) {

                                    // SMS, MMS and attachment entries all add to the messages.sync
                                    // count, and they are dropped entirely without messages
                                    // permission. For example, sms 10, mms 3 and attachments 5
                                    // give a count of 18.
                                    if (!mPermissionManager.hasMessagesPermission()) {
                                        continue;
                                    }

                                    MctSelection mctSelection = hashMap.get("messages.sync");
                                    if (mctSelection != null) {
                                        categoryCount = Integer.valueOf(mctSelection.getCount()) + categoryCount;

                                        // The first positive total turns the messages row into a
                                        // PENDING, checked row; once it is PENDING, further
                                        // updates leave its check state alone. Scanning follows
                                        // the latest contributing entry, where status "1" means
                                        // scanning.
                                        if (categoryCount>0) {
                                            mctSelection.setCount(categoryCount);

                                            if (mctSelection.getSelectionType() != MctSelection$SelectionType.PENDING) {
                                                mctSelection.setSelectionType(MctSelection$SelectionType.PENDING);
                                                mctSelection.setChecked(true);
                                            }
                                        }

                                        if (categoryStatus != null && categoryStatus.contentEquals("1")) {
                                            mctSelection.setScanning(true);
                                        } else {
                                            mctSelection.setScanning(false);
                                        }
                                    }

                                    continue;
                                }

                                // Without contacts permission, contacts counts are not merged, so
                                // that row keeps the zero count from the reset.
                                if (!mPermissionManager.hasContactsPermission() && categoryName.equals("contacts.sync")) {
                                    continue;
                                }

                                // Categories that have no row in the map are ignored.
                                MctSelection mctSelection = hashMap.get(categoryName);

                                if (mctSelection != null) {

                                    mctSelection.setCount(categoryCount);
                                    MctSelection$SelectionType mctSelectionSelectionType = mctSelection.getSelectionType();
                                    if (categoryCount > 0) {
                                        // A positive count promotes the row to PENDING and checks
                                        // it, except for the non-transferable contacts row, which
                                        // keeps its own type. A row that is already PENDING keeps
                                        // its check state.
                                        if (mctSelectionSelectionType != MctSelection$SelectionType.PENDING &&
                                                !categoryName.equals("contacts.sync.nonTransferrable")) {
                                            mctSelection.setSelectionType(MctSelection$SelectionType.PENDING);
                                            mctSelection.setChecked(true);
                                        }
                                    }

                                    if (categoryStatus != null && categoryStatus.contentEquals("1")) {
                                        mctSelection.setScanning(true);
                                    } else {
                                        mctSelection.setScanning(false);
                                    }
                                }
                            }

                            // The adapter is emptied and refilled from the merged map, then sorted
                            // again, because HashMap iteration gives no order.
                            contentAdapter.clear();

                            for (MctSelection selection : hashMap.values()) {
                                ensureMinimumSize(selection, 1024);

                                contentAdapter.addSelection(selection);

                                selection.getSize();
                            }

                            // The sort keeps the categoryOrder layout after each refill.
                            contentAdapter.sort(
                                    new AbstractSelectPartialContentActivity$MCTSelectionSortComparator(
                                            AbstractSelectPartialContentActivity.this, (byte) 0));

                            // refresh adapter on the UI thread
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // The first visible position is captured before notifying and
                                    // restored afterwards, so the list does not jump while counts
                                    // change.
                                    int position = selectionListView.getFirstVisiblePosition();
                                    contentAdapter.notifyDataSetChanged();
                                    selectionListView.setSelection(position);
                                    refreshSelectionState();
                                }
                            });
                        }
                        // Re-evaluated after every handled broadcast, because the scanning flags
                        // of checked rows may have changed.
                        updateButtonsEnabled();
                        mLog.debug(LOG_TAG, "loadAdapterPartial() - end");
                    }
                }
            };
            // Only intents with this action reach the receiver, which stays registered until
            // onDestroy.
            registerReceiver(contentProgressReceiver, new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));
        }

        // adapterReady was cleared at the start of onCreate, so normally the else branch runs:
        // starting is blocked and the menu disabled until the first progress broadcast.
        if (adapterReady) {
            onAdapterReady();
        } else {
            selectButton.setEnabled(false);
            optionsMenuEnabled = false;
            invalidateOptionsMenu();
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onPartialLoaded() {
    }

    @Override
    public void onDestroy() {

        // The null check covers an instance whose receiver was never created.
        if (contentProgressReceiver != null) {
            unregisterReceiver(contentProgressReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_SelectContent";
    }

    /**
     * Adds the service's baseline to wireStatistic when that baseline is positive, then recomputes
     * every row's time text. A RemoteException from the service skips the rest, including that
     * refresh.
     */
    @Override
    protected final void onTransferReady() {
        try {
            if (remoteService != null && remoteService.getStatisticsBaseline() > 0) {
                wireStatistic.add(1000L, remoteService.getStatisticsBaseline());

                mLog.debug(LOG_TAG, "ServiceSpeed=%d bytes/sec, CalcSpeed=%d bytes/sec",
                        remoteService.getStatisticsBaseline(),
                        wireStatistic.getBytesPerSecond());
            }

            relaunchApp();
        } catch (RemoteException e) {
        }
    }

    /**
     * Recomputes each row's time text from its current size through formatSizeTime and redraws the
     * list. It does nothing before the adapter exists. Callers run it after the speed estimate or
     * the sizes change.
     */
    protected final void relaunchApp() {
        if (contentAdapter != null) {
            for (int i = 0; i < contentAdapter.getCount(); i++) {
                MctSelection selection = (MctSelection) contentAdapter.getItem(i);
                // refresh the displayed transfer time
                long size = selection.getSize();
                selection.setSizeTime(formatSizeTime(size));
            }

            contentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Converts a byte count to milliseconds through wireStatistic, stores the result in the shared
     * static ContentTransferBaseActivity.lastPing, then formats it. A non-empty session is raised
     * to at least 1000 ms, so 500 ms becomes 1000, while a zero size can stay at 0.
     */
    protected final String formatEta(long sessionSize) {
        ContentTransferBaseActivity.lastPing = wireStatistic.calculateMilliseconds(sessionSize);

        if (sessionSize > 0 && ContentTransferBaseActivity.lastPing < 1000) {
            ContentTransferBaseActivity.lastPing = 1000;
        }

        mLog.debug(LOG_TAG, "getEtaTimeValue sizeInBytes=" + Long.toString(sessionSize) + " initial_ETA="
                + Long.toString(ContentTransferBaseActivity.lastPing));

        return MobileContentTransferUtils.formatDuration(ContentTransferBaseActivity.lastPing);
    }

    /**
     * An override that skips this body leaves adapterReady false, which blocks startTransfer and
     * the spinner, and leaves transferLimitBytes at its old value.
     */
    protected void onAdapterReady() {
        adapterReady = true;
        loadTransferLimit();
    }

    /**
     * Adds a NOT_FOUND placeholder only for a category allowed for the source OS. The log line
     * reads the row back from the map, which is why it sits inside the allowed branch.
     */
    private void addNotFoundSelection(HashMap<String, MctSelection> hashMap, String itemId) {
        if (isCategoryAllowed(itemId, sourceOs)) {
            hashMap.put(itemId, new MctSelection(itemId, getCategoryTitle(itemId, false),
                    getCategoryIcon(itemId), MctSelection$SelectionType.NOT_FOUND));

            mLog.debug(LOG_TAG, "addNotFoundMctSelection %s, selectionType=%s to hashMap", itemId, hashMap.get(itemId).getSelectionType().toString());
        }
    }

    /**
     * Placeholders are overwritten by key when real data for a category arrives, so every allowed
     * category still shows a row when nothing was found. settings.sync is included only when a
     * boolean resource is true. Passing false gives an empty map.
     */
    private HashMap<String, MctSelection> createDefaultSelections(boolean addMissingCats) {
        HashMap<String, MctSelection> hashMap = new HashMap<String, MctSelection>();
        if(addMissingCats) {
            addNotFoundSelection(hashMap, "contacts.sync");
            addNotFoundSelection(hashMap, "contacts.sync.nonTransferrable");
            addNotFoundSelection(hashMap, "messages.sync");
            addNotFoundSelection(hashMap, "calllogs.sync");
            addNotFoundSelection(hashMap, "photos.sync");
            addNotFoundSelection(hashMap, "videos.sync");
            addNotFoundSelection(hashMap, "music.sync");
            addNotFoundSelection(hashMap, "document.sync");
            if (getResources().getBoolean(R.bool.g)) {
                addNotFoundSelection(hashMap, "settings.sync");
            }
        }
        return hashMap;
    }

    /**
     * Returns null instead of throwing for text such as "12a" or a null string, and callers skip
     * such entries. Signs are accepted, so "-3" gives -3.
     */
    private static Integer parseCount(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Supplies the full inventory keyed by category name. It is compared against names such as
     * "sms.sync" in both final builds.
     */
    protected abstract Map<String, Item> getStandardItems();
    /**
     * Returns the categories for a time span. Every build puts these rows last, so they replace
     * any row with the same key.
     */
    protected abstract List<TransferableCategory> getTransferableCategories(int timeSpan);

    /**
     * Builds a fresh adapter from the first partial inventory. A null or empty inventory leaves
     * the adapter empty and not attached to the list. Otherwise rows are built in stages:
     * categories that isTransferableCategory rejects, then the messages row, permission overrides,
     * transferable categories and finally the time-span categories. Each stage replaces earlier
     * rows with the same key before the totals are recorded and the list is attached on the UI
     * thread.
     */
    final void initAdapterFromPartialCatalog(String partialInventory) {

        mLog.debug(LOG_TAG, "initAdapterFromPartialCatalog(" + partialInventory + ")");

        // Kept in itemListener so that onActivityResult and updateAdapterFinal reuse the same
        // callbacks.
        itemListener = new ContentSelectionAdapter$OnItemListener() {
            @Override
            public final void onItemCheckedChanged(MctSelection selection) {

                final int selectedTimespan = timeSpanSpinner.getSelectedTimeSpan();
                // Taps on rows that are not selectable produce no state change or broadcast.
                if (selection.isSelectable()) {
                    selection.setChecked(selection.isChecked());

                    if ("messages.sync".equals(selection.getKey())) {
                        // The messages row drives isNotifyEnabled, which startTransfer uses to
                        // decide whether to ask for the default messaging app role.
                        isNotifyEnabled = selection.isChecked();
                    } else {
                        mLog.debug(LOG_TAG,
                                "OnItemCheckedChanged(): itemkey=%s, checked=%b, timespan=%d",
                                selection.getKey(), selection.isChecked(), selectedTimespan);
                    }

                    refreshSelectionState();

                    if (selection.getKey().equals("contacts.sync")) {
                        // The contacts check state goes to the shared static isDefaultEnabled,
                        // which startTransfer reads before showing the non-transferable warning.
                        ContentTransferBaseActivity.isDefaultEnabled = selection.isChecked();
                    }

                    // Each toggle sends a fresh RestoreDetails holding only this category. When
                    // checked, it carries the row's count and size; when unchecked, it carries
                    // zeros plus the category name as an extra argument.
                    RestoreDetails restoreDetails = createRestoreDetails();
                    if (selection.isChecked()) {
                        ItemCategory cat = new ItemCategory(selection.getName(),
                                selection.getCount(), 0, 0, selection.getSize(), 0);
                        restoreDetails.putCategory(selection.getName(), cat);

                        MctUpdateBroadcast.send(getApplicationContext(),
                                getTransferType(), restoreDetails, null, null);
                    } else {
                        ItemCategory cat = new ItemCategory(selection.getName(), 0, 0, 0, 0, 0);
                        restoreDetails.putCategory(selection.getName(), cat);

                        MctUpdateBroadcast.send(getApplicationContext(),
                                getTransferType(), restoreDetails, selection.getName(), null);
                    }

                    // The buttons are re-evaluated because the checked count, or the scanning
                    // state of checked rows, may have changed.
                    updateButtonsEnabled();
                }
            }

            @Override
            public final void onItemInfoClicked(MctSelection selection) {
                // Info taps show a warning that matches the row type. Viewing the non-transferable
                // warning here also counts as showing it, so startTransfer will not show it again.
                // Rows of any other type show nothing.
                if (selection.getSelectionType() == MctSelection$SelectionType.NON_TRANSFERABLE) {
                    nonTransferableWarningShown = true;
                    startWarningActivity(getString(R.string.cf),
                            getString(R.string.cg));
                } else if (selection.getSelectionType() == MctSelection$SelectionType.PERMISSION_DENY) {
                    startWarningActivity(selection.getName(), getString(R.string.aE, getString(R.string.d), selection.getName(), selection.getName()));
                } else if(selection.getSelectionType() == MctSelection$SelectionType.NOT_FOUND) {
                    startWarningActivity(getString(R.string.bD), getString(R.string.bC, selection.getName(), selection.getName()));
                }
            }

            @Override
            public final void onItemDetailsClicked(MctSelection selection) {

                // Detail taps are handed to the subclass through refreshContent.
                refreshContent();
            }
        };

        // Created before the inventory is checked, so contentAdapter is non-null after this method
        // even when nothing is parsed.
        contentAdapter = new ContentSelectionAdapter(
                this,
                itemListener,
                0,
                getApplicationContext().getResources().getString(R.string.j));

        HashMap<String, MctSelection> hashMap = createDefaultSelections(true);

        // When system data transfer is disabled or the source is restricted, messages, call logs
        // and settings are deselected in the transfer model. Their rows are still built below.
        if (mApiConfigManager.isSystemDataTransferDisabled() || isRestrictedSource()) {
            disableMessageTransfer();
            mMobileContentTransfer.setCategorySelected("calllogs.sync", false, 0);
            mMobileContentTransfer.setCategorySelected("settings.sync",false,0);
        }


        // These collect the SMS and MMS entries across the loop so that one messages row can be
        // built afterwards. Counts are summed, and the status and scanning flag of the last such
        // entry win.
        int smsCount = 0;
        boolean hasMessages = false;
        int smsStatus = 0;
        // scanning state of the last SMS/MMS entry, used for the messages selection
        boolean messageScanning = true;
        if (partialInventory != null && !partialInventory.isEmpty()) {
            List<String> items = Arrays.asList(partialInventory.split("\\s*;\\s*"));

            final int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                List<String> values = Arrays.asList(items.get(i).split("\\s*:\\s*"));

                if (values.size() != 3) {
                    continue;
                }

                String categoryName = values.get(0);
                // Transferable categories are skipped in this pass and handled in the second pass
                // further down.
                if(isTransferableCategory(categoryName)){
                    continue;
                }

                Integer count = parseCount(values.get(1));
                if (count == null) {
                    continue;
                }
                String status = values.get(2);
                boolean scanning;
                if(status.contentEquals("1")) {
                    scanning = true;
                }else
                {
                    scanning = false;
                }

                // For example, 'sms.sync:10:0; mms.sync:3:3' gives smsCount 13 and smsStatus 3.
                // Attachment entries add nothing here.
                if (categoryName.equals("sms.sync") ||
                        categoryName.equals("mms.sync")) {
                    smsCount += count;
                    // A non-numeric status keeps the previous value, so smsStatus stays 0 when no
                    // SMS or MMS entry had a number.
                    Integer parsedStatus = parseCount(status);
                    if (parsedStatus != null) {
                        smsStatus = parsedStatus;
                    }
                    hasMessages = true;
                    messageScanning = scanning;
                } else if (categoryName.equals("mms.sync.attachments")) {
                    // MMS attachments are not listed as a separate selection
                } else if (categoryName.equals("contacts.sync.nonTransferrable")) {
                    if (isNonTransferableEnabled() && isCategoryAllowed("contacts.sync.nonTransferrable", sourceOs)) {
                        MctSelection item = new MctSelection(categoryName,
                                getCategoryTitle(categoryName, false),
                                count,
                                getCategoryIcon(categoryName),
                                MctSelection$SelectionType.NON_TRANSFERABLE);

                        item.setScanning(scanning);
                        hashMap.put(categoryName, item);

                        mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap", categoryName, item.getSelectionType().toString());


                        hasNonTransferable = true;
                    }
                } else if (categoryName.equals("calllogs.sync")) {
                    if (isCategoryAllowed(categoryName, sourceOs)) {
                        // enabledCategory is true only for a positive count, so an inventory
                        // listing 0 call logs builds a row with that flag off.
                        boolean enabledCategory = count > 0;

                        MctSelection item = new MctSelection(categoryName,
                                getCategoryTitle(categoryName, true),
                                count,
                                0,
                                0,
                                enabledCategory,
                                getCategoryIcon(categoryName),
                                formatSizeTime(0));

                        item.setScanning(scanning);
                        hashMap.put(categoryName, item);

                        mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap", categoryName, item.getSelectionType().toString());
                    }
                } else if (categoryName.equals("contacts.sync")) {
                    // Without contacts permission, the row becomes PERMISSION_DENY with scanning
                    // off and is registered with mPermissionHelper. Contacts are deselected in the
                    // transfer model even when the category is not shown for this source OS.
                    if (!mPermissionManager.hasContactsPermission()) {
                        MctSelection item = new MctSelection(categoryName,
                                getCategoryTitle(categoryName, false),
                                count,
                                getCategoryIcon(categoryName),
                                MctSelection$SelectionType.PERMISSION_DENY);

                        item.setScanning(false);

                        disableContactsTransfer();

                        if (isCategoryAllowed("contacts.sync", sourceOs)) {
                            mPermissionHelper.addDeniedSelection(categoryName, item);
                            hashMap.put(categoryName, item);

                            mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap", categoryName, item.getSelectionType().toString());
                        }
                        continue;
                    }else {
                        if (isCategoryAllowed(categoryName, sourceOs)) {
                            boolean enabledCategory = count > 0;

                            MctSelection item = new MctSelection(categoryName,
                                    getCategoryTitle(categoryName, true),
                                    count,
                                    0,
                                    0,
                                    enabledCategory,
                                    getCategoryIcon(categoryName),
                                    formatSizeTime(0));

                            item.setScanning(scanning);
                            hashMap.put(categoryName, item);

                            mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap", categoryName, item.getSelectionType().toString());
                        }
                    }
                }
            }
            // create message item after parsing the partial_inventory
            if(hasMessages) {
                // Messages need the local permission, the source-side answer from OTGManager in
                // OTG mode, and a last SMS or MMS status other than 3. Failing any of these gives
                // a PERMISSION_DENY row with count 0 and deselects every message category.
                boolean isDefaultMessageApp = mPermissionManager.hasMessagesPermission();

                if(isDefaultMessageApp && isOtgModeActive()) {
                    OTGManager otgManager = OTGManager.initialize(getApplicationContext(),mLog, null);
                    isDefaultMessageApp = !otgManager.isContactsDenied();
                }

                if(smsStatus == 3)
                    isDefaultMessageApp = false;

                if (!isDefaultMessageApp) {
                    MctSelection item = new MctSelection("messages.sync",
                            getCategoryTitle("messages.sync", true),
                            0,
                            getCategoryIcon("messages.sync"),
                            MctSelection$SelectionType.PERMISSION_DENY);

                    disableMessageTransfer();
                    item.setScanning(messageScanning);

                    if (isCategoryAllowed("messages.sync", sourceOs)) {
                        mPermissionHelper.addDeniedSelection("messages.sync", item);
                        hashMap.put("messages.sync", item);

                        mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap",
                                "messages.sync",item.getSelectionType().toString());
                    }
                } else {
                    boolean categoryAllowed = isCategoryAllowed("messages.sync", sourceOs);

                    // isNotifyEnabled stays true only if it already was, the category is allowed
                    // and there is at least one message. Otherwise messages are deselected just
                    // below.
                    isNotifyEnabled = smsCount > 0 && categoryAllowed && isNotifyEnabled;

                    if (categoryAllowed) {
                        MctSelection item = new MctSelection("messages.sync",
                                getCategoryTitle("messages.sync", true),
                                smsCount,
                                0,
                                0,
                                isNotifyEnabled,
                                getCategoryIcon("messages.sync"),
                                formatSizeTime(0));

                        item.setScanning(messageScanning);
                        hashMap.put("messages.sync", item);

                        mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap",
                              "messages.sync", item.getSelectionType().toString());
                    }

                    if (!isNotifyEnabled) {
                        disableMessageTransfer();
                    }
                }
            }

            // This check runs whether or not the inventory listed messages. When it fails,
            // messages.sync becomes a PERMISSION_DENY row, replacing any row built above, even
            // without SMS or MMS entries.
            boolean canTransferMessages = mPermissionManager.hasMessagesPermission();

            mLog.debug(LOG_TAG, "Target Message Permission Partial Scan = " + canTransferMessages);

            if (canTransferMessages && isOtgModeActive()) {
                OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);
                canTransferMessages = !otgManager.isContactsDenied();

                mLog.debug(LOG_TAG, "Source Message Permission Partial Scan = " + !otgManager.isContactsDenied());
            }

            if(smsStatus == 3){
                canTransferMessages = false;
            }

            mLog.debug(LOG_TAG, "Final Message Permission Partial Scan = " + canTransferMessages);

            if (!canTransferMessages) {
                MctSelection item = new MctSelection("messages.sync",
                        getCategoryTitle("messages.sync", true),
                        0,
                        getCategoryIcon("messages.sync"),
                        MctSelection$SelectionType.PERMISSION_DENY);

                disableMessageTransfer();
                item.setScanning(messageScanning);

                if (isCategoryAllowed("messages.sync", sourceOs)) {
                    mPermissionHelper.addDeniedSelection("messages.sync", item);
                    hashMap.put("messages.sync", item);

                    mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap",
                            "messages.sync",item.getSelectionType().toString());
                }

                mLog.debug(LOG_TAG, "Stored Message Permission Partial Scan = " + item.getSelectionType());
            }


            // In OTG mode, OTGManager can still turn permitted contacts into a PERMISSION_DENY row
            // with count 0. In that case contacts.sync is deselected in the transfer model.
            boolean canTransferContacts = mPermissionManager.hasContactsPermission();

            mLog.debug(LOG_TAG, "Target Contcats Permission Partial Scan = " + canTransferContacts);

            if (canTransferContacts && isOtgModeActive()) {
                OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);

                if (otgManager.isMessagesDenied()) {
                    mLog.debug(LOG_TAG, "Source Contcats Permission Partial Scan = " + !otgManager.isMessagesDenied());
                    mLog.debug(LOG_TAG, "Final Contcats Permission Partial Scan = " + !otgManager.isMessagesDenied());

                    MctSelection item = new MctSelection("contacts.sync",
                            getCategoryTitle("contacts.sync", false),
                            0,
                            getCategoryIcon("contacts.sync"),
                            MctSelection$SelectionType.PERMISSION_DENY);

                    mMobileContentTransfer.setCategorySelected("contacts.sync", false,0);

                    if (isCategoryAllowed("contacts.sync", sourceOs)) {
                        mPermissionHelper.addDeniedSelection("contacts.sync", item);
                        hashMap.put("contacts.sync", item);

                        mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap",
                                "contacts.sync",hashMap.get("contacts.sync").getSelectionType().toString());
                    }

                    mLog.debug(LOG_TAG, "Stored Contacts Permission Partial Scan = " + item.getSelectionType());
                }
            }

            RestoreDetails restoreDetails = createRestoreDetails();

            // pingWithSize runs with the current span before the categories for that span are
            // requested, in this build and in every other one.
            final int timeSpan = timeSpanSpinner.getSelectedTimeSpan();
            pingWithSize(timeSpan);

            // A second pass over the same inventory builds rows for the categories the first pass
            // skipped.
            List<String> itemsValue = Arrays.asList(partialInventory.split("\\s*;\\s*"));

            final int sizeCount = itemsValue.size();
            for (int i = 0; i < sizeCount; i++) {

                List<String> values = Arrays.asList(itemsValue.get(i).split("\\s*:\\s*"));

                if (values.size() != 3) {
                    continue;
                }

                String categoryName = values.get(0);

                if(true == isTransferableCategory(categoryName)) {
                    Integer count = parseCount(values.get(1));
                    if (count == null) {
                        continue;
                    }
                    String status = values.get(2);
                    boolean scanning;
                    if(status.contentEquals("1"))
                        scanning = true;
                    else
                        scanning = false;

                    if (isCategoryAllowed(categoryName, sourceOs)) {
                        // In OTG mode any non-negative count sets the flag, so an empty category
                        // gets it. Otherwise a count of 0 leaves it off.
                        boolean enabledCategory = isOtgModeActive() ? count >= 0 : count > 0;
                        MctSelection item = new MctSelection(categoryName,
                                getCategoryTitle(categoryName, true),
                                count,
                                0,
                                0,
                                enabledCategory,
                                getCategoryIcon(categoryName),
                                formatSizeTime(0));

                        item.setScanning(scanning);
                        hashMap.put(categoryName, item);
                        mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap", categoryName, item.getSelectionType().toString());
                    }
                }
            }
            // Rows from getTransferableCategories replace inventory rows with the same key and
            // carry transferred-file counts and sizes. They are always marked as scanning.
            for (TransferableCategory category : getTransferableCategories(timeSpan)) {

                if (isCategoryAllowed(category.getName(), sourceOs)) {
                    MctSelection item = new MctSelection(category.getName(),
                            getCategoryTitle(category.getName(), true),
                            category.getCount(),
                            category.getTransferredFiles(),
                            category.getSizeInBytes(),
                            category.getCount() > 0,
                            getCategoryIcon(category.getName()),
                            formatSizeTime(category.getSizeInBytes()));

                    item.setScanning(true);
                    hashMap.put(category.getName(), item);

                    mLog.debug(LOG_TAG, "initAdapterFromPartial %s, selectionType=%s to hashMap", category.getName(), item.getSelectionType().toString());
                }
            }

            // Each row gets the minimum-size rule, joins the adapter, adds its size to the total
            // and is recorded in the RestoreDetails that is sent at the end.
            long totalTransferBytes = 0;
            for (MctSelection selection : hashMap.values()) {
                ensureMinimumSize(selection, 1024);

                contentAdapter.addSelection(selection);

                totalTransferBytes += selection.getSize();

                ItemCategory cat = new ItemCategory(selection.getName(),
                        selection.getCount(), 0, 0, selection.getSize(), 0);

                restoreDetails.putCategory(selection.getName(), cat);
            }

            mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("total_payload", totalTransferBytes);

            // The ETA is stored in whole seconds after integer division and a cast to int, so
            // 125,400 ms is recorded as 125.
            long eta = wireStatistic.calculateMilliseconds(totalTransferBytes) / 1000;
            mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("initial_transfer_estimate", (int) eta);

            // Rows were added in HashMap order, so this sort is what fixes their display order.
            contentAdapter.sort(
                    new AbstractSelectPartialContentActivity$MCTSelectionSortComparator(this, (byte) 0));

            // refresh adapter on the UI thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // This is the only place the partial build attaches the adapter; until then
                    // the list shows nothing.
                    selectionListView.setAdapter(contentAdapter);
                    refreshSelectionState();
                }
            });

            // Announces every row, with its count and size, in one broadcast.
            MctUpdateBroadcast
                    .send(getApplicationContext(),
                            getTransferType(), restoreDetails, null, null);
        }
    }

    /**
     * The default type, -1, is passed with every MctUpdateBroadcast this class sends, and it can
     * be overridden.
     */
    protected int getTransferType() {
        return -1;
    }

    /**
     * Rebuilds the list from the complete inventory returned by getStandardItems instead of from a
     * parsed string, replaces itemListener and contentAdapter, and re-applies savedSelections.
     * Unlike the partial build, it checks only isRestrictedSource before deselecting, and it
     * always attaches the adapter.
     */
    public final void loadAdapterFinal() {
        mLog.debug(LOG_TAG, "loadAdapterFinal() - start");

        // Same callbacks as in the partial build, except that isMessageCategory decides which keys
        // toggle isNotifyEnabled.
        itemListener = new ContentSelectionAdapter$OnItemListener() {
            @Override
            public final void onItemCheckedChanged(MctSelection selection) {

                final int selectedTimespan = timeSpanSpinner.getSelectedTimeSpan();
                if (selection.isSelectable()) {
                    selection.setChecked(selection.isChecked());

                    if (isMessageCategory(selection.getKey())) {
                        isNotifyEnabled = selection.isChecked();
                    } else {
                        mLog.debug(LOG_TAG,
                                "OnItemCheckedChanged(): itemkey=%s, checked=%b, timespan=%d",
                                selection.getKey(), selection.isChecked(), selectedTimespan);
                    }

                    refreshSelectionState();

                    if (selection.getKey().equals("contacts.sync")) {
                        ContentTransferBaseActivity.isDefaultEnabled = selection.isChecked();
                    }

                    RestoreDetails restoreDetails = createRestoreDetails();
                    if (selection.isChecked()) {
                        ItemCategory cat = new ItemCategory(selection.getName(),
                                selection.getCount(), 0, 0, selection.getSize(), 0);
                        restoreDetails.putCategory(selection.getName(), cat);

                        MctUpdateBroadcast.send(getApplicationContext(),
                                getTransferType(), restoreDetails, null, null);
                    } else {
                        ItemCategory cat = new ItemCategory(selection.getName(), 0, 0, 0, 0, 0);
                        restoreDetails.putCategory(selection.getName(), cat);

                        MctUpdateBroadcast.send(getApplicationContext(),
                                getTransferType(), restoreDetails, selection.getName(), null);
                    }

                    updateButtonsEnabled();
                }
            }

            @Override
            public final void onItemInfoClicked(MctSelection selection) {
                if (selection.getSelectionType() == MctSelection$SelectionType.NON_TRANSFERABLE) {
                    nonTransferableWarningShown = true;
                    startWarningActivity(getString(R.string.cf),
                            getString(R.string.cg));
                } else if (selection.getSelectionType() == MctSelection$SelectionType.PERMISSION_DENY) {
                    startWarningActivity(selection.getName(), getString(R.string.aE, getString(R.string.d), selection.getName(), selection.getName()));
                } else if(selection.getSelectionType() == MctSelection$SelectionType.NOT_FOUND) {
                    startWarningActivity(getString(R.string.bD), getString(R.string.bC, selection.getName(), selection.getName()));
                }
            }

            @Override
            public final void onItemDetailsClicked(MctSelection selection) {

                refreshContent();
            }
        };

        contentAdapter = new ContentSelectionAdapter(
                this,
                itemListener,
                0,
                getApplicationContext().getResources().getString(R.string.j));

        HashMap<String, MctSelection> hashMap = createDefaultSelections(true);

        if (isRestrictedSource()) {
            disableMessageTransfer();
            mMobileContentTransfer.setCategorySelected("calllogs.sync", false, 0);
            mMobileContentTransfer.setCategorySelected("settings.sync",false,0);
        }

        // Message rows are combined: counts come from sms and mms only, while sizes also include
        // attachments. For example, sms 10 items of 2,000 bytes, mms 2 items of 5,000 bytes and
        // attachments of 30,000 bytes give 12 items and 37,000 bytes.
        int smsCount = 0;
        long messageSessionSize = 0;

        for (Map.Entry<String, Item> item : getStandardItems().entrySet()) {
            boolean enabledCategory;
            Item standardItem = item.getValue();

            mLog.debug(LOG_TAG, "load standard item %s to selection (id/type=%s, status=%s)",
                    item.getKey(), standardItem.getId(), standardItem.getStatus());

            if (item.getKey().equals("sms.sync") || item.getKey().equals("mms.sync")) {

                smsCount += standardItem.getCount();

                messageSessionSize += standardItem.getSize();

                // special case - handle combined in message selection item
                continue;
            } else if (item.getKey().equals("mms.sync.attachments")) {

                // special case - handle combined in message selection item
                messageSessionSize += standardItem.getSize();

                continue;
            } else if (item.getKey().equals("contacts.sync.nonTransferrable")) {
                // Non-transferable contacts get a row only when the subclass enables them and the
                // source OS allows them. Either way, the entry is consumed here.
                if (isNonTransferableEnabled() &&
                        isCategoryAllowed("contacts.sync.nonTransferrable", sourceOs)) {
                    MctSelection selection2 = new MctSelection(item.getKey(),
                            getCategoryTitle(item.getKey(), false),
                            standardItem.getCount(),
                            getCategoryIcon(item.getKey()),
                            MctSelection$SelectionType.NON_TRANSFERABLE);

                    hashMap.put(item.getKey(), selection2);

                    mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getKey(), hashMap.get(item.getKey()).getSelectionType().toString());


                    hasNonTransferable = true;
                }

                continue;
            } else if (!mPermissionManager.hasContactsPermission() &&
                    item.getKey().equals("contacts.sync")) {
                // Denied contacts are deselected in the transfer model even when the row is hidden
                // for the source OS.
                MctSelection selection2 = new MctSelection(item.getKey(),
                        getCategoryTitle(item.getKey(), false),
                        standardItem.getCount(),
                        getCategoryIcon(item.getKey()),
                        MctSelection$SelectionType.PERMISSION_DENY);

                disableContactsTransfer();

                if (isCategoryAllowed("contacts.sync", sourceOs)) {
                    mPermissionHelper.addDeniedSelection(item.getKey(), selection2);
                    hashMap.put(item.getKey(), selection2);

                    mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getKey(), hashMap.get(item.getKey()).getSelectionType().toString());
                }

                continue;
            }

            // All other items, including contacts when permission is granted, get a row whose flag
            // is set only for a positive count and whose time text comes from the item size.
            if (isCategoryAllowed(item.getKey(), sourceOs)) {
                enabledCategory = standardItem.getCount() > 0;

                MctSelection selection2 = new MctSelection(item.getKey(),
                        getCategoryTitle(item.getKey(), true),
                        standardItem.getCount(),
                        0,
                        standardItem.getSize(),
                        enabledCategory,
                        getCategoryIcon(item.getKey()),
                        formatSizeTime(standardItem.getSize()));

                hashMap.put(item.getKey(), selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getKey(), hashMap.get(item.getKey()).getSelectionType().toString());
            }
        }

        // create message item after parsing the standardItems
        boolean canTransferMesages = mPermissionManager.hasMessagesPermission();

        // In OTG mode, the source-side answer from OTGManager can still deny messages after the
        // local permission check passed.
        if (canTransferMesages && isOtgModeActive()) {
            OTGManager otgManager = OTGManager.initialize(getApplicationContext(), mLog, null);
            canTransferMesages = !otgManager.isContactsDenied();
        }

        if(!canTransferMesages) {
            MctSelection selection2 = new MctSelection("messages.sync",
                    getCategoryTitle("messages.sync", true),
                    0,
                    getCategoryIcon("messages.sync"),
                    MctSelection$SelectionType.PERMISSION_DENY);

            disableMessageTransfer();

            if (isCategoryAllowed("messages.sync", sourceOs)) {
                mPermissionHelper.addDeniedSelection("messages.sync", selection2);
                hashMap.put("messages.sync", selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", "messages.sync", hashMap.get("messages.sync").getSelectionType().toString());
            }
        } else {
            boolean categoryAllowed = isCategoryAllowed("messages.sync", sourceOs);

            // With permission, the messages row's flag combines the previous isNotifyEnabled, the
            // OS rule and a positive count. A false result deselects every message category.
            isNotifyEnabled = smsCount > 0 && categoryAllowed && isNotifyEnabled;

            if (categoryAllowed) {
                MctSelection selection2 = new MctSelection("messages.sync",
                        getCategoryTitle("messages.sync", true),
                        smsCount,
                        0,
                        messageSessionSize,
                        isNotifyEnabled,
                        getCategoryIcon("messages.sync"),
                        formatSizeTime(messageSessionSize));

                hashMap.put("messages.sync", selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", "messages.sync", hashMap.get("messages.sync").getSelectionType().toString());
            }

            if (!isNotifyEnabled) {
                disableMessageTransfer();
            }
        }

        RestoreDetails restoreDetails = createRestoreDetails();

        final int timeSpan = timeSpanSpinner.getSelectedTimeSpan();
        pingWithSize(timeSpan);

        // Time-span rows are put last, so they replace any standard row with the same key.
        for (TransferableCategory item : getTransferableCategories(timeSpan)) {
            if (isCategoryAllowed(item.getName(), sourceOs)) {
                MctSelection selection2 = new MctSelection(item.getName(),
                        getCategoryTitle(item.getName(), true),
                        item.getCount(),
                        item.getTransferredFiles(),
                        item.getSizeInBytes(),
                        item.getCount() > 0,
                        getCategoryIcon(item.getName()),
                        formatSizeTime(item.getSizeInBytes()));

                hashMap.put(item.getName(), selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getName(), hashMap.get(item.getName()).getSelectionType().toString());
            }
        }

        long totalTransferBytes = 0;
        for (MctSelection selection : hashMap.values()) {
            ensureMinimumSize(selection, 1024);

            contentAdapter.addSelection(selection);

            totalTransferBytes += selection.getSize();

            ItemCategory cat = new ItemCategory(selection.getName(),
                    selection.getCount(), 0, 0, selection.getSize(), 0);

            restoreDetails.putCategory(selection.getName(), cat);
        }

        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("total_payload", totalTransferBytes);

        long eta = wireStatistic.calculateMilliseconds(totalTransferBytes) / 1000;
        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("initial_transfer_estimate", (int) eta);

        contentAdapter.sort(
                new AbstractSelectPartialContentActivity$MCTSelectionSortComparator(this, (byte) 0));

        // restore checked states from the saved selections, if any
        final MctSelection[] restoreSelections =
                savedSelections != null ? savedSelections.toArray(new MctSelection[0]) : null;

        // update the list on the UI thread
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                selectionListView.setAdapter(contentAdapter);

                // savedSelections was copied to an array before posting, so later changes to that
                // list do not affect this restore.
                if (restoreSelections != null) {
                    HashMap<String, MctSelection> selMap = new HashMap<String, MctSelection>();

                    for (MctSelection selection : restoreSelections) {
                        selMap.put(selection.getKey(), selection);
                    }

                    // Only rows returned by getSelectedItems after OS filtering are restored, and
                    // only when a saved row has the same key.
                    for (MctSelection selItem: filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs)) {
                        MctSelection selSel = selMap.get(selItem.getKey());

                        if (selSel != null) {
                            selItem.setChecked(selSel.isChecked());
                        }
                    }
                }

                refreshSelectionState();

                resetStaticState();
            }
        });

        MctUpdateBroadcast
                .send(getApplicationContext(),
                        getTransferType(), restoreDetails, null, null);

        // Runs on the calling thread, which can be before the posted runnable has attached the
        // adapter and restored the check states.
        updateButtonsEnabled();

        mLog.debug(LOG_TAG, "loadAdapterFinal() - end");
    }

    /**
     * Rebuilds the list like loadAdapterFinal, but without the restricted-source and OTG checks.
     * It reuses the existing itemListener, so a load must have run first. savedSelections is read
     * live on the UI thread.
     */
    public final void updateAdapterFinal() {
        mLog.debug(LOG_TAG, "updateAdapterFinal() - start");

        // Up to the messages row, the map is built exactly as in loadAdapterFinal.
        HashMap<String, MctSelection> hashMap = createDefaultSelections(true);

        int smsCount = 0;
        long messageSessionSize = 0;

        for (Map.Entry<String, Item> item : getStandardItems().entrySet()) {
            boolean enabledCategory;
            Item standardItem = item.getValue();

            mLog.debug(LOG_TAG, "load standard item %s to selection (id/type=%s, status=%s)",
                    item.getKey(), standardItem.getId(), standardItem.getStatus());

            if (item.getKey().equals("sms.sync") || item.getKey().equals("mms.sync")) {

                smsCount += standardItem.getCount();

                messageSessionSize += standardItem.getSize();

                // special case - handle combined in message selection item
                continue;
            } else if (item.getKey().equals("mms.sync.attachments")) {

                // special case - handle combined in message selection item
                messageSessionSize += standardItem.getSize();

                continue;
            } else if (item.getKey().equals("contacts.sync.nonTransferrable")) {
                if (isNonTransferableEnabled() &&
                        isCategoryAllowed("contacts.sync.nonTransferrable", sourceOs)) {
                    MctSelection selection2 = new MctSelection(item.getKey(),
                            getCategoryTitle(item.getKey(), false),
                            standardItem.getCount(),
                            getCategoryIcon(item.getKey()),
                            MctSelection$SelectionType.NON_TRANSFERABLE);

                    hashMap.put(item.getKey(), selection2);

                    mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getKey(), hashMap.get(item.getKey()).getSelectionType().toString());


                    hasNonTransferable = true;
                }

                continue;
            } else if (!mPermissionManager.hasContactsPermission() &&
                    item.getKey().equals("contacts.sync")) {
                MctSelection selection2 = new MctSelection(item.getKey(),
                        getCategoryTitle(item.getKey(), false),
                        standardItem.getCount(),
                        getCategoryIcon(item.getKey()),
                        MctSelection$SelectionType.PERMISSION_DENY);

                disableContactsTransfer();

                if (isCategoryAllowed("contacts.sync", sourceOs)) {
                    mPermissionHelper.addDeniedSelection(item.getKey(), selection2);
                    hashMap.put(item.getKey(), selection2);

                    mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getKey(), hashMap.get(item.getKey()).getSelectionType().toString());
                }

                continue;
            }

            if (isCategoryAllowed(item.getKey(), sourceOs)) {
                enabledCategory = standardItem.getCount() > 0;

                MctSelection selection2 = new MctSelection(item.getKey(),
                        getCategoryTitle(item.getKey(), true),
                        standardItem.getCount(),
                        0,
                        standardItem.getSize(),
                        enabledCategory,
                        getCategoryIcon(item.getKey()),
                        formatSizeTime(standardItem.getSize()));

                hashMap.put(item.getKey(), selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getKey(), hashMap.get(item.getKey()).getSelectionType().toString());
            }
        }

        // create message item after parsing the standardItems
        boolean canTransferMessages = mPermissionManager.hasMessagesPermission();
        // Here the local messages permission alone decides between a PERMISSION_DENY row and a
        // counted messages row.
        if (!canTransferMessages) {
            MctSelection selection2 = new MctSelection("messages.sync",
                    getCategoryTitle("messages.sync", true),
                    0,
                    getCategoryIcon("messages.sync"),
                    MctSelection$SelectionType.PERMISSION_DENY);

            disableMessageTransfer();

            if (isCategoryAllowed("messages.sync", sourceOs)) {
                mPermissionHelper.addDeniedSelection("messages.sync", selection2);
                hashMap.put("messages.sync", selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", "messages.sync", hashMap.get("messages.sync").getSelectionType().toString());
            }
        } else {
            boolean categoryAllowed = isCategoryAllowed("messages.sync", sourceOs);

            isNotifyEnabled = smsCount > 0 && categoryAllowed && isNotifyEnabled;

            if (categoryAllowed) {
                MctSelection selection2 = new MctSelection("messages.sync",
                        getCategoryTitle("messages.sync", true),
                        smsCount,
                        0,
                        messageSessionSize,
                        isNotifyEnabled,
                        getCategoryIcon("messages.sync"),
                        formatSizeTime(messageSessionSize));

                hashMap.put("messages.sync", selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", "messages.sync", hashMap.get("messages.sync").getSelectionType().toString());
            }

            if (!isNotifyEnabled) {
                disableMessageTransfer();
            }
        }

        RestoreDetails restoreDetails = createRestoreDetails();

        final int timeSpan = timeSpanSpinner.getSelectedTimeSpan();
        pingWithSize(timeSpan);

        for (TransferableCategory item : getTransferableCategories(timeSpan)) {
            if (isCategoryAllowed(item.getName(), sourceOs)) {
                MctSelection selection2 = new MctSelection(item.getName(),
                        getCategoryTitle(item.getName(), true),
                        item.getCount(),
                        item.getTransferredFiles(),
                        item.getSizeInBytes(),
                        item.getCount() > 0,
                        getCategoryIcon(item.getName()),
                        formatSizeTime(item.getSizeInBytes()));

                hashMap.put(item.getName(), selection2);

                mLog.debug(LOG_TAG, "added %s, selectionType=%s to hashMap", item.getName(), hashMap.get(item.getName()).getSelectionType().toString());
            }
        }

        // Until the posted runnable attaches it, the list keeps showing the previous adapter,
        // while contentAdapter already points at the new one.
        contentAdapter =  new ContentSelectionAdapter(
                this,
                itemListener,
                0,
                getApplicationContext().getResources().getString(R.string.j));

        long totalTransferBytes = 0;
        for (MctSelection selection : hashMap.values()) {
            ensureMinimumSize(selection, 1024);

            contentAdapter.addSelection(selection);

            totalTransferBytes += selection.getSize();

            ItemCategory cat = new ItemCategory(selection.getName(),
                    selection.getCount(), 0, 0, selection.getSize(), 0);

            restoreDetails.putCategory(selection.getName(), cat);
        }

        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("total_payload", totalTransferBytes);

        long eta = wireStatistic.calculateMilliseconds(totalTransferBytes) / 1000;
        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("initial_transfer_estimate", (int) eta);

        contentAdapter.sort(
                new AbstractSelectPartialContentActivity$MCTSelectionSortComparator(this, (byte) 0));

        // update the list on the UI thread
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                selectionListView.setAdapter(contentAdapter);

                if (savedSelections != null) {
                    HashMap<String, MctSelection> selMap = new HashMap<String, MctSelection>();

                    for (MctSelection selection : savedSelections) {
                        selMap.put(selection.getKey(), selection);
                    }

                    for (MctSelection selItem: filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs)) {
                        MctSelection selSel = selMap.get(selItem.getKey());

                        if (selSel != null) {
                            selItem.setChecked(selSel.isChecked());
                        }
                    }
                }

                refreshSelectionState();

                resetStaticState();
            }
        });

        MctUpdateBroadcast
                .send(getApplicationContext(),
                        getTransferType(), restoreDetails, null, null);

        mLog.debug(LOG_TAG, "updateAdapterFinal() - end");
    }

    /**
     * Blocks starting while any checked row is still scanning, then enables both buttons only if
     * at least one row is checked. For example, checked photos that are still scanning keep the
     * buttons disabled whatever else is checked. In OTG mode the buttons are left as they are. The
     * checked count is read on the UI thread.
     */
    private void updateButtonsEnabled() {

        boolean proceed = true;

        for (MctSelection adapterItem : filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs)) {

            if (true == adapterItem.isScanning() && true == adapterItem.isChecked()) {
                proceed = false;
                break;
            }
        }

        if (true == isOtgModeActive()) {
            return;
        } else {
            final boolean enable = proceed;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    boolean enableControls = contentAdapter.getCheckedCount() > 0 && true == enable;

                    if (1 == (enableControls ? 1 : 0)) {
                        selectButton.setEnabled(true);
                        secondaryButton.setEnabled(true);
                    } else {
                        selectButton.setEnabled(false);
                        secondaryButton.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Returns a small RestoreDetails backed by a name-keyed map. putCategory replaces any entry
     * with the same name, getCategories returns entries in HashMap order, and the size and time
     * getters report zero.
     */
    private RestoreDetails createRestoreDetails() {
        return new RestoreDetails() {
            long totalSize = 0;
            HashMap<String, ItemCategory> categoriesByName = new HashMap<String, ItemCategory>();

            @Override
            public final long getTotalSize() {
                return totalSize;
            }

            @Override
            public final long getTransferredSize() {
                return 0;
            }

            @Override
            public final long getElapsedTime() {
                return 0;
            }

            @Override
            public final void putCategory(String itemName, ItemCategory cat) {
                categoriesByName.put(itemName, cat);
            }

            @Override
            public final ItemCategory[] getCategories() {
                ItemCategory[] items = new ItemCategory[categoriesByName.size()];
                int i = 0;
                for (Map.Entry<String, ItemCategory> item : categoriesByName.entrySet()) {
                    items[i] = item.getValue();
                    i++;
                }

                return items;
            }

            @Override
            public final ItemCategory getCategory(String itemName) {
                return categoriesByName.get(itemName);
            }
        };
    }

    /**
     * Only contacts, messages and call-log rows with a size of 0 get an estimate of 1,024 bytes
     * per item; for example, 30 contacts become 30,720 bytes. A count of 0 keeps the size at 0,
     * and other categories are untouched.
     */
    private static void ensureMinimumSize(MctSelection selection,
                                          @SuppressWarnings("SameParameterValue") long minimumSize) {
        // set minimum size for the selections for these categories
        if (selection.getSize() == 0
                && (selection.getKey().equals("contacts.sync")
                || selection.getKey().equals("messages.sync")
                || selection.getKey().equals(
                "calllogs.sync"))) {
            selection.setSize(1024L * selection.getCount());
        }
    }

    /**
     * getTransferLimitMb is in megabytes. It is logged before conversion and scaled in long
     * arithmetic, so 500 becomes 524,288,000 bytes without int overflow, while 0 keeps the limit
     * off.
     */
    protected void loadTransferLimit() {
        transferLimitBytes = getTransferLimitMb();

        mLog.debug(LOG_TAG, "Transfer limit is " + String.valueOf(transferLimitBytes) + " MB");

        transferLimitBytes = transferLimitBytes * 1024 * 1024;
    }

    protected abstract int getTransferLimitMb();

    /**
     * Binds the views and wires the buttons and spinner, then leaves everything in its not-ready
     * state. The buttons and spinner are disabled, the spinner is hidden, and the size, time,
     * space, ETA and scan texts are invisible.
     */
    protected void initViews() {
        selectedCountTextView = (TextView) findViewById(R.id.Z);
        totalCountTextView = (TextView) findViewById(R.id.aX);
        checkedSizeTextView = (TextView) findViewById(R.id.S);
        timeTextView = (TextView) findViewById(R.id.aP);
        spaceTextView = (TextView) findViewById(R.id.aM);
        remainingTextView = (TextView) findViewById(R.id.R);
        sizeTextView = (TextView) findViewById(R.id.aO);
        etaTextView = (TextView) findViewById(R.id.bh);
        scanStatusTextView = (TextView) findViewById(R.id.bi);

        selectButton = (Button) findViewById(R.id.bg);
        selectButton.setHeight(1);
        // The select button always goes through startTransfer, so the adapterReady, warning and
        // messaging checks apply to it.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTransfer();
            }
        });

        secondaryButton = (Button) findViewById(R.id.bk);

        // The secondary button is shown and wired to the try-later dialog only when a boolean
        // resource is true; otherwise it keeps the layout's visibility and has no click handler.
        if (getResources().getBoolean(R.bool.D)) {
            secondaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTryLaterDialog();
                }
            });
        }

        timeSpanSpinner = (TransferContentSpinner) findViewById(R.id.a);
        timeSpanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Spinner changes are ignored until adapterReady and the list exists. A progress
                // dialog is shown only if none is already up, and only that one is dismissed.
                if (adapterReady && contentAdapter != null) {
                    final boolean adapterMissing = progressDialog == null;
                    if (adapterMissing) {
                        showProgressDialogRes(R.string.be);
                    }

                    // The worker thread only posts back to the UI thread, so the recount and the
                    // refresh both run there.
                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (adapterMissing) {
                                        dismissProgressDialog();
                                    }

                                    // Counts and sizes for the new span come from
                                    // getTransferableCategories, after pingWithSize runs with that
                                    // span.
                                    final int selectedTimespan = timeSpanSpinner.getSelectedTimeSpan();
                                    pingWithSize(selectedTimespan);

                                    List<TransferableCategory> transferableCategoryList = getTransferableCategories(selectedTimespan);

                                    for (MctSelection adapterItem : filterCategoriesForOs(contentAdapter.getSelectedItems(), sourceOs)) {

                                        // Only selectable transferable rows are updated. A row
                                        // whose key matches no category name, ignoring case, drops
                                        // to count 0 and size 0.
                                        if(isTransferableCategory(adapterItem.getKey())) {
                                            if (adapterItem.isSelectable()) {
                                                // look up the category for this item by name, ignoring case
                                                String key = adapterItem.getKey();
                                                TransferableCategory cat = null;
                                                if (transferableCategoryList != null && key != null) {
                                                    for (TransferableCategory candidate : transferableCategoryList) {
                                                        if (key.equalsIgnoreCase(candidate.getName())) {
                                                            cat = candidate;
                                                            break;
                                                        }
                                                    }
                                                }
                                                int catCount = (cat != null ? cat.getCount() :0);
                                                adapterItem.setCount(catCount);
                                                long catSize = (cat != null ? cat.getSizeInBytes() : 0);
                                                adapterItem.setSize(catSize);
                                            }

                                            mLog.debug(LOG_TAG,
                                                    "updateAdapter(): itemkey=%s, checked=%b, timespan=%d",
                                                    adapterItem.getKey(), adapterItem.isChecked(), selectedTimespan);
                                        }
                                    }
                                    // Re-attaching the adapter makes the list redraw the new
                                    // counts, and relaunchApp then recomputes each row's time text
                                    // from the new sizes.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            selectionListView.setAdapter(contentAdapter);
                                            refreshSelectionState();
                                        }
                                    });
                                    relaunchApp();
                                }
                            });
                        }
                    });

                    t.start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        timeSpanSpinner.setVisibility(View.GONE);

        selectionListView = (ListView) findViewById(R.id.D);
        progressView = findViewById(R.id.U);

        selectButton.setEnabled(false);
        secondaryButton.setEnabled(false);
        timeSpanSpinner.setEnabled(false);

        checkedSizeTextView.setVisibility(View.INVISIBLE);
        remainingTextView.setVisibility(View.INVISIBLE);
        sizeTextView.setVisibility(View.INVISIBLE);
        timeTextView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.GONE);
        spaceTextView.setVisibility(View.INVISIBLE);
        etaTextView.setVisibility(View.INVISIBLE);
        scanStatusTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * The menu is inflated only when showOptionsMenu is set. Returning false keeps any menu from
     * showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showOptionsMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.a, menu);
            return super.onCreateOptionsMenu(menu);
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the start item exists, its enabled state and the return value both follow
        // optionsMenuEnabled, so the menu is not shown while the list is loading.
        MenuItem startMenuItem = menu.findItem(R.id.w);

        if (startMenuItem != null) {
            startMenuItem.setEnabled(optionsMenuEnabled);
            return optionsMenuEnabled;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item selection is treated as a start request while showOptionsMenu is set.
        if (showOptionsMenu) {
            startTransfer();
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request codes match those that startTransfer passes to startActivityForResult.
        switch (requestCode) {
            // one-time warning about non-transferable contacts
            case 53271: {
                // A confirmed warning re-enters startTransfer, which now skips the warning because
                // nonTransferableWarningShown is set. This case returns without calling
                // super.onActivityResult.
                if (resultCode == Activity.RESULT_OK) {
                    startTransfer();
                }

                return;
            }

            // request to become the default messaging app
            case 49199: {
                // Declining unchecks the messages row and replays it through itemListener, so the
                // listener's bookkeeping and broadcast run as they would for a user tap. A toast
                // follows, and no transfer starts.
                if (resultCode == Activity.RESULT_OK) {
                    performTransfer();
                } else {
                    if (contentAdapter != null) {
                        MctSelection selection = contentAdapter
                                .findByKey("messages.sync");
                        if (selection != null) {
                            selection.setChecked(false);
                            if (itemListener != null) {
                                itemListener.onItemCheckedChanged(selection);
                            }
                            contentAdapter.notifyDataSetChanged();

                            mToastFactory.makeText(getString(R.string.eD, getString(R.string.d)), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing until the adapter is ready. It first shows the non-transferable warning once,
     * when such contacts exist and isDefaultEnabled is set, and waits for the result. Then, if
     * messages are selected and the messaging helper asks for the role, it opens
     * SetDefaultMessagingAppQuestionActivity and waits. In every other case performTransfer runs
     * directly.
     */
    final void startTransfer() {

        if (adapterReady) {

            if (hasNonTransferable && !nonTransferableWarningShown && isDefaultEnabled) {
                String title = getString(R.string.cf);
                String body = getString(R.string.cg);

                nonTransferableWarningShown = true;
                Intent intent = new Intent(getApplicationContext(), WarningResultActivity.class);
                intent.putExtra("TITLE_FULL", title);
                intent.putExtra("BODY_FULL", body);
                startActivityForResult(intent, 53271);
            } else {

                boolean startTransfer = true;

                if (isNotifyEnabled) {
                    // The debug property value is passed to becomeDefaultMessagingApp. A true
                    // answer defers the transfer, but if enableMessagingComponents returns false,
                    // the transfer starts without asking.
                    boolean debugForce = mDebugProperties.getBoolean("force.need.to.be.default.sms.app", false);

                    if (mDefaultMessagingAppUtils.becomeDefaultMessagingApp(debugForce)) {
                        startTransfer = false;

                        if (mDefaultMessagingAppUtils.enableMessagingComponents()) {
                            Intent intent = new Intent(this, SetDefaultMessagingAppQuestionActivity.class);

                            MctSelection selection = contentAdapter.findByKey("messages.sync");

                            if (null != selection) {
                                // The question screen receives the messages count only when a
                                // messages row exists.
                                intent.putExtra("messages_count", selection.getCount());
                            }
                            startActivityForResult(intent, 49199);
                        } else {
                            startTransfer = true;
                        }
                    }
                }

                if (startTransfer) {
                    performTransfer();
                }
            }
        }
    }

    /**
     * Runs the transfer once every prompt in startTransfer has been cleared.
     */
    protected abstract void performTransfer();

    protected abstract boolean isNonTransferableEnabled();

    /**
     * Called after every list rebuild and every check change.
     */
    protected abstract void refreshSelectionState();

    /**
     * The space text shows formatSize of the transfer limit, not either argument.
     */
    @SuppressLint("NewApi")
    protected final void updateSpaceDisplay(long aboutToSend, long size) {
        canTransfer(aboutToSend, size);
        spaceTextView.setText(formatSize(transferLimitBytes));
    }

    /**
     * Allows a transfer when at least one row is checked and remainingSpace is positive. When a
     * limit is set, the size must also fit: for example, 600 MB against a 500 MB limit fails,
     * while any size passes when the limit is 0.
     */
    public final boolean canTransfer(long remainingSpace, long sizeInBytes) {
        mLog.debug(LOG_TAG, "allowTransfer  remainingSpace: " + remainingSpace);
        mLog.debug(LOG_TAG, "allowTransfer  sizeInBytes: " + sizeInBytes);
        mLog.debug(LOG_TAG, "allowTransfer  checkedCount: " + contentAdapter.getCheckedCount());

        boolean transferAllowed = contentAdapter.getCheckedCount() > 0 && remainingSpace > 0;
        mLog.debug(LOG_TAG, "allowTransfer  result1: " + transferAllowed);

        if (transferAllowed && transferLimitBytes > 0) {
            transferAllowed = sizeInBytes <= transferLimitBytes;
            mLog.debug(LOG_TAG, "allowTransfer  result2: " + transferAllowed);
        }

        mLog.debug(LOG_TAG, "allowTransfer  result3: " + transferAllowed);
        return transferAllowed;
    }

    /**
     * Used to format the transfer limit for the space text.
     */
    protected abstract String formatSize(long size);

    protected abstract void refreshContent();

    /**
     * Called with the current span before each request for that span's transferable categories.
     */
    protected abstract void pingWithSize(final int selectedTimespan);

    /**
     * Turns a byte size into a row's time text; relaunchApp calls it for every row.
     */
    protected abstract String formatSizeTime(long size);

    /**
     * Deselects messages and each of its sub-categories in the transfer model and clears
     * isNotifyEnabled. This also stops startTransfer from requesting the default messaging app
     * role.
     */
    private void disableMessageTransfer() {
        mMobileContentTransfer.setCategorySelected("messages.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("sms.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("mms.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("mms.sync.attachments", false, 0);

        isNotifyEnabled = false;
    }

    /**
     * Deselects both contacts categories in the transfer model. Unlike disableMessageTransfer, it
     * leaves isDefaultEnabled untouched.
     */
    private void disableContactsTransfer() {
        mMobileContentTransfer.setCategorySelected("contacts.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("contacts.sync.nonTransferrable", false, 0);
    }
}
