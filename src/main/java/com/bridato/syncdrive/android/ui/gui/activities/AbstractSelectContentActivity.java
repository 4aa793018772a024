/*
 * Lets the user pick content categories to send, with one list row per category and each choice
 * mirrored into mMobileContentTransfer. onCreate reads the source OS and earlier selections from
 * the intent, binds views and calls loadAdapter unless shouldSkipLoad defers it. loadAdapter
 * gathers rows in a map keyed by category, where later entries replace placeholders, then sorts
 * them by sortOrder, reapplies restored checks and broadcasts per-category totals. Checkbox taps
 * go through itemListener and spinner changes through refreshAdapter. startTransfer may detour
 * through a warning or default-messaging activity, answered in onActivityResult, before the
 * subclass's proceedWithTransfer runs.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Menu;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public abstract class AbstractSelectContentActivity extends ContentTransferBaseActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
     * default-messaging question and the warning screen apart.
     */
    protected static final int REQUEST_TRUST_DEFAULT_SMS_APP = 49199;
    protected static final int REQUEST_TRY_LATER_APP_DEFAULT = 53271;

    protected View warningView;

    /**
     * Read from a boolean resource in onCreate. When true, the transfer starts from the options
     * menu, and bindViews hides the transfer button instead of wiring its click listeners.
     */
    private boolean optionsMenuEnabled;
    protected ContentSelectionAdapter adapter;
    protected ContentSelectionAdapter$OnItemListener itemListener;
    protected ListView listView;
    protected TextView selectedSizeView;
    protected TextView speedView;
    protected TextView timeView;
    protected TextView estimateView;
    protected TransferContentSpinner transferSpinner;
    protected boolean showSpinner;
    protected View headerView;
    protected TextView limitView;
    protected TextView limitTextView;
    protected TextView totalSizeView;
    public TextView emptyView;
    protected Button transferButton;
    protected Button secondaryButton;

    /**
     * Set from the intent in onCreate. It can still be null when extras exist without the key,
     * which the debug log there allows for. It is passed to every category allow check and OS
     * filter.
     */
    protected QRCode.Os sourceOs;

    /**
     * Holds megabytes only briefly inside applyTransferLimit and bytes after that; a value of zero
     * or less makes updateTransferButton ignore the limit.
     */
    protected long transferLimit = 0;
    /**
     * Category keys in display order, read from a string-array resource; the sort comparator ranks
     * rows by their index here.
     */
    protected List<String> sortOrder;

    @Inject
    protected DialogFactory mDialogFactory;

    @Inject
    protected DefaultMessagingAppUtils mDefaultMessagingAppUtils;

    @Inject
    protected DebugProperties mDebugProperties;

    @Inject
    protected ToastFactory mToastFactory;

    /**
     * Mirrors the transfer button's enabled state so onPrepareOptionsMenu can match it; each
     * change here is paired with invalidateOptionsMenu so the menu item follows.
     */
    private boolean transferEnabled = true;
    /**
     * Set by loadAdapter when it adds a row for non-transferable contacts; startTransfer reads it
     * to decide whether to show the warning.
     */
    private boolean hasNonTransferable = false;

    /**
     * Set once the non-transferable warning has been opened, either from an info tap or from
     * startTransfer, so startTransfer opens it at most once.
     */
    boolean warningShown = false;
    /**
     * False until loadAdapter runs; startTransfer and spinner changes do nothing while it is
     * false.
     */
    boolean adapterLoaded = false;

    /**
     * Wall-clock milliseconds taken in onCreate; the transfer button's click subtracts it to
     * report the seconds spent choosing content.
     */
    long startTime = 0;

    /**
     * Consumed once by loadAdapter and then set to null, so a later reload does not reapply stale
     * checks.
     */
    ArrayList <MctSelection> restoredSelections = null;

    /**
     * Source id passed to each MctUpdateBroadcast.send call; subclasses may override it.
     */
    protected int getTransferSource() {
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When loading is skipped, loadAdapter must be called later; it sets this flag itself.
        adapterLoaded = !shouldSkipLoad();

        setContentView(R.layout.s);

        startTime = System.currentTimeMillis();

        optionsMenuEnabled = getResources().getBoolean(R.bool.W);

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            sourceOs = (QRCode.Os) extras.get("SOURCE_PARAMETER_QRCODE_OS_OBJ");
        } else {
            sourceOs = QRCode.Os.unknown;
        }

        mLog.debug("AbstractSelectContentActivity", "SOURCE OS == %s, manufacturer == %s",
                (sourceOs != null ? sourceOs.toString() : "NULL, ie UNKNOWN"), Build.MANUFACTURER);

        // Earlier selections arrive as a serializable list under ARRAYLIST inside the BUNDLE
        // extra. Only the ArrayList type is checked by this cast, not the element type.
        final Bundle bundle = intent.getBundleExtra("BUNDLE");
        if (bundle != null) {
            restoredSelections = (ArrayList <MctSelection>) bundle
                    .getSerializable("ARRAYLIST");
        }
        if (restoredSelections != null) {
            for (MctSelection mctSelection : restoredSelections) {
                mLog.debug("AbstractSelectContentActivity", "receive item %s/%s to selection (type=%s)",
                        mctSelection.getKey(), mctSelection.getName(), mctSelection.getSelectionType().toString());
            }
        }

        // Arrays.asList gives a fixed-size list backed by the resource array; the shown code only
        // reads it.
        sortOrder = Arrays.asList(getResources().getStringArray(R.array.m));

        // Initialised before loadAdapter, which registers permission-denied rows with this helper.
        mPermissionHelper.init();

        // Must run before loadAdapter and before the else branch, which both use the bound
        // buttons, spinner, list and warning view.
        bindViews();

        if (adapterLoaded) {
            loadAdapter();
        } else {
            // With loading deferred, both buttons start disabled and the limit warning is hidden.
            // transferEnabled is cleared together with invalidateOptionsMenu so
            // onPrepareOptionsMenu disables the transfer menu item too.
            transferButton.setEnabled(false);
            secondaryButton.setEnabled(false);
            transferEnabled = false;
            invalidateOptionsMenu();
            warningView.setVisibility(View.GONE);
        }
    }

    /**
     * A positive baseline from the remote service is recorded in wireStatistic together with 1000,
     * and the log then compares it with the speed wireStatistic calculates. The per-row size times
     * are recomputed afterwards. A RemoteException skips that refresh and leaves earlier texts in
     * place.
     */
    @Override
    protected void onTransferReady() {
        // check if the speed was reported by the service
        try {
            if ((remoteService != null) && (remoteService.getStatisticsBaseline() > 0)) {
                wireStatistic.add(1000L, remoteService.getStatisticsBaseline());
                mLog.debug("AbstractSelectContentActivity", "ServiceSpeed=%d bytes/sec, CalcSpeed=%d bytes/sec",
                        remoteService.getStatisticsBaseline(), wireStatistic.getBytesPerSecond());
            }
            refreshSizeTimes();
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * Produces the text that updateTransferButton shows in limitTextView for the byte limit.
     */
    protected abstract String formatTransferLimit(long bytes);

    /**
     * Rewrites each row's size-and-time text from its byte size, then notifies the adapter once;
     * until loadAdapter creates the adapter, it does nothing.
     */
    protected final void refreshSizeTimes() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                final MctSelection item = (MctSelection) adapter.getItem(i);
                item.setSizeTime(formatSizeTime(item.getSize()));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Turns a byte count into a duration estimate from wireStatistic, keeps it in the static
     * lastPing, records the average link speed, and returns the formatted text. For example, if
     * wireStatistic gives 4000 ms for 2 MB, the text shows 5000 ms; for 0 bytes no margin is
     * added.
     */
    protected final String formatEtaTime(final long sizeInBytes) {
        AbstractSelectContentActivity.lastPing = wireStatistic.calculateMilliseconds(sizeInBytes);

        // add a second as a safety margin when there is something to transfer
        if (sizeInBytes > 0) {
            AbstractSelectContentActivity.lastPing = AbstractSelectContentActivity.lastPing + 1000;
        }

        mDataCollectionWrapper.getDataCollection().getNetworking().put("link_speed",
                wireStatistic.getAverageTransferRate());
        mLog.debug("AbstractSelectContentActivity", "getEtaTimeValue sizeInBytes=" + Long.toString(sizeInBytes)
                + " initial_ETA=" + Long.toString(AbstractSelectContentActivity.lastPing));
        return MobileContentTransferUtils.formatDuration(AbstractSelectContentActivity.lastPing);
    }

    /**
     * Receives the spinner's selected time span before categories are read for it, in both
     * loadAdapter and refreshAdapter.
     */
    protected abstract void pingWithSize(final int timespan);

    /**
     * Called with the row whose details link was tapped.
     */
    protected abstract void onSelectionChanged(final MctSelection mctItem);

    /**
     * Formats a row's size-and-time text; loadAdapter and refreshSizeTimes call it with each row's
     * byte size.
     */
    protected abstract String formatSizeTime(long sizeInBytes);

    /**
     * Returns the media categories for a time span; loadAdapter makes a row for each allowed one,
     * checked when its count is above zero.
     */
    protected abstract List<TransferableCategory> getTransferableCategories(final int timespan);

    /**
     * Transfer limit in megabytes; applyTransferLimit converts it to bytes.
     */
    protected abstract int getTransferLimitMb();

    /**
     * Standard items keyed by category; loadAdapter folds any sms.sync, mms.sync and
     * mms.sync.attachments entries into one messages row.
     */
    protected abstract Map<String, Item> getItems();

    /**
     * Must return true for a non-transferable contacts row to be added.
     */
    protected abstract boolean relaunchApp();

    /**
     * Called after selections change, from the item listener, loadAdapter and refreshAdapter.
     */
    protected abstract void notifySelectionChanged();

    /**
     * Final step, reached from startTransfer directly or after the default-messaging question is
     * accepted.
     */
    protected abstract void proceedWithTransfer();

    /**
     * When true, loadAdapter first adds a NOT_FOUND placeholder for each standard category, which
     * real data with the same key later replaces.
     */
    protected abstract boolean shouldAddStandardItems();

    /**
     * Rebuilds the list from scratch, and the order of its steps matters. Placeholders go in
     * first. Standard items, the combined messages row and media categories then overwrite
     * matching keys in the same map. Sizes are filled, rows sorted and restored checks applied
     * only after all rows exist, and the engine selection is refreshed last.
     */
    public void loadAdapter() {
        // Set first so spinner changes and startTransfer work even when a subclass calls this
        // after a deferred onCreate.
        adapterLoaded = true;
        applyTransferLimit();
        mLog.debug("AbstractSelectContentActivity", "loadAdapter() - start");

        // listener for checking list items and tapping their info
        HashMap <String, MctSelection> hashMap;
        // onActivityResult also calls onItemCheckedChanged on this listener after unchecking
        // messages, so both paths update the engine and rebroadcast the same way.
        itemListener = new ContentSelectionAdapter$OnItemListener() {

            @Override
            public void onItemCheckedChanged(MctSelection mctItem) {
                // called by the adapter when an item is checked or unchecked:
                // includes/excludes the category in the transfer

                final int timespan = transferSpinner.getSelectedTimeSpan();
                // Rows that are not selectable change neither the engine nor the broadcast.
                if (!mctItem.isSelectable()) {
                    return;
                }

                mctItem.setChecked(mctItem.isChecked());

                // The messages row stands for three engine categories, so all three follow its
                // box; isNotifyEnabled records the choice for startTransfer's default-messaging
                // check.
                if ("messages.sync".equals(mctItem.getKey())) {
                    mMobileContentTransfer.setCategorySelected("sms.sync", mctItem.isChecked(), timespan);
                    mMobileContentTransfer.setCategorySelected("mms.sync", mctItem.isChecked(), timespan);
                    mMobileContentTransfer.setCategorySelected("mms.sync.attachments", mctItem.isChecked(), timespan);
                    isNotifyEnabled = mctItem.isChecked();
                    // Default message app will be asked about after user taps "Transfer" button, if isNotifyEnabled is true
                } else {
                    mMobileContentTransfer.setCategorySelected(mctItem.getKey(), mctItem.isChecked(), timespan);
                    mLog.debug("AbstractSelectContentActivity",
                            "OnItemCheckedChanged(): itemkey=%s, checked=%b, timespan=%d", mctItem.getKey(),
                            mctItem.isChecked(), timespan);
                }

                // update size display
                notifySelectionChanged();

                // isDefaultEnabled tracks whether contacts are checked; startTransfer shows the
                // non-transferable warning only while it is true.
                if (mctItem.getKey().equals("contacts.sync")) {
                    isDefaultEnabled = mctItem.isChecked();
                }
                // Each change broadcasts a fresh RestoreDetails that holds just this category.
                // When checked it carries the row's count and size; when unchecked it carries
                // zeros and the name is also passed as send's fourth argument.
                RestoreDetails newCategories = createRestoreDetails();
                if (mctItem.isChecked()) {
                    ItemCategory itemCategory = new ItemCategory(mctItem.getName(), mctItem.getCount(), 0, 0,
                            mctItem.getSize(), 0);
                    newCategories.putCategory(mctItem.getName(), itemCategory);
                    MctUpdateBroadcast.send(getApplicationContext(), getTransferSource(), newCategories, null, null);
                } else {
                    ItemCategory itemCategory = new ItemCategory(mctItem.getName(), 0, 0, 0, 0, 0);
                    newCategories.putCategory(mctItem.getName(), itemCategory);
                    MctUpdateBroadcast
                            .send(getApplicationContext(), getTransferSource(), newCategories, mctItem.getName(), null);
                }
            }

            @Override
            public void onItemInfoClicked(MctSelection mctItem) {
                // Info taps open a warning for three row types, and other types do nothing.
                // Opening the non-transferable warning here also marks it as shown, so
                // startTransfer will not open it again.
                if (mctItem.getSelectionType() == MctSelection$SelectionType.NON_TRANSFERABLE) {
                    warningShown = true;
                    startWarningActivity(getString(R.string.cf),
                            getString(R.string.cg));
                } else if (mctItem.getSelectionType() == MctSelection$SelectionType.PERMISSION_DENY) {
                    startWarningActivity(mctItem.getName(), getString(R.string.aE,
                            getString(R.string.d), mctItem.getName(), mctItem.getName()));
                } else if (mctItem.getSelectionType() == MctSelection$SelectionType.NOT_FOUND) {
                    startWarningActivity(getString(R.string.bD),
                            getString(R.string.bC, mctItem.getName(), mctItem.getName()));
                }
            }

            @Override
            public void onItemDetailsClicked(MctSelection item) {
                onSelectionChanged(item);
            }
        };

        // A new adapter is created on each load, so rows from an earlier load are dropped once the
        // list is rebound.
        adapter = new ContentSelectionAdapter(this, itemListener, 0,
                getApplicationContext().getResources().getString(R.string.j));
        hashMap = new HashMap <String, MctSelection>();
        // initial values
        if (shouldAddStandardItems()) {
            // A placeholder stays visible unless a later step puts a real row under the same key.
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
        // With restricted content, messages, call logs and settings are deselected in the engine
        // before any row is built; the call log and settings rows below are also created
        // unchecked.
        if (mApiConfigManager.isRestrictedContentEnabled() || isRestrictedSource()) {
            disableMessagesSelection();
            mMobileContentTransfer.setCategorySelected("calllogs.sync", false, 0);
            mMobileContentTransfer.setCategorySelected("settings.sync", false, 0);
        }
        boolean isContactPermissionDenied = false;

        // Contacts count as denied when this device lacks the permission, or, in OTG mode, when
        // the OTG manager reports them denied. In the OTG case the denied row is added here;
        // otherwise it is added when the loop reaches contacts.sync.
        if (!mPermissionManager.hasContactsPermission()) {
            isContactPermissionDenied = true;
        } else {
            if (isOtgModeActive()) {
                final OTGManager otg = OTGManager.initialize(getApplicationContext(), mLog, null);
                if (otg.isContactsDenied()) {
                    final MctSelection permDenyItem = new MctSelection("contacts.sync",
                            getCategoryTitle("contacts.sync", false), 0, getCategoryIcon("contacts.sync"),
                            MctSelection$SelectionType.PERMISSION_DENY);

                    mMobileContentTransfer.setCategorySelected("contacts.sync", false, 0);
                    if (isCategoryAllowed("contacts.sync", this.sourceOs)) {
                        mPermissionHelper.addDeniedSelection("contacts.sync", permDenyItem);
                        hashMap.put("contacts.sync", permDenyItem);
                        mLog.debug("AbstractSelectContentActivity", "added %s, selectionType=%s to hashMap",
                                "contacts.sync", hashMap.get("contacts.sync").getSelectionType().toString());
                    }
                    isContactPermissionDenied = true;
                }
            }

        }

        // Accumulators for the single messages row. SMS and MMS add count and size, attachments
        // add only size, and status keeps the value of whichever of sms and mms is visited last.
        // For example, 120 SMS of 200 KB, 4 MMS of 1 MB and 3 MB of attachments give a row of 124
        // items and 4.2 MB.
        long messagesSize = 0;
        int total = 0;
        String status = "";
        for (final Map.Entry <String, Item> itemEntry : getItems().entrySet()) {

            final Item item = itemEntry.getValue();
            mLog.debug("AbstractSelectContentActivity", "load standard item %s to selection (id/type=%s, status=%s)",
                    itemEntry.getKey(), item.getType(), item.getStatus());

            if ((itemEntry.getKey().equals("sms.sync")) || (itemEntry.getKey().equals("mms.sync"))) {
                total += item.getCount();
                messagesSize += item.getSize();
                status = item.getStatus();
            } else if (itemEntry.getKey().equals("mms.sync.attachments")) {
                messagesSize += item.getSize();
            } else if (itemEntry.getKey().equals("contacts.sync.nonTransferrable")) {
                // Non-transferable contacts get a row only when relaunchApp is true, the category
                // is allowed and at least one such contact exists. Its engine selection is
                // cleared, and hasNonTransferable turns on the warning in startTransfer.
                if (relaunchApp() && isCategoryAllowed("contacts.sync.nonTransferrable", this.sourceOs)) {
                    if (item.getCount() > 0) {
                        hashMap.put(itemEntry.getKey(),
                                new MctSelection(itemEntry.getKey(), getCategoryTitle(itemEntry.getKey(), false),
                                        item.getCount(), getCategoryIcon(itemEntry.getKey()), MctSelection$SelectionType.NON_TRANSFERABLE));
                        mLog.debug("AbstractSelectContentActivity", "added %s, selectionType=%s to hashMap",
                                itemEntry.getKey(), hashMap.get(itemEntry.getKey()).getSelectionType().toString());
                        mMobileContentTransfer.setCategorySelected("contacts.sync.nonTransferrable", false, 0);
                        hasNonTransferable = true;
                    }
                }
            } else if (!isContactPermissionDenied || !itemEntry.getKey().equals("contacts.sync")) {
                // Reached for all other keys, and for contacts.sync while its permission is
                // granted. For example, call logs with 30 entries under restricted content become
                // an unchecked row, and a category with 0 items is unchecked too.
                if (isCategoryAllowed(itemEntry.getKey(), this.sourceOs)) {
                    // A row starts checked only when it has items and is not restricted, and the
                    // engine selection is set to match.
                    final boolean restricted = (mApiConfigManager.isRestrictedContentEnabled() || isRestrictedSource())
                            && ("calllogs.sync".equals(itemEntry.getKey()) || "settings.sync".equals(itemEntry.getKey()));
                    final boolean checked = item.getCount() > 0 && !restricted;
                    hashMap.put(itemEntry.getKey(), new MctSelection(itemEntry.getKey(),
                            getCategoryTitle(itemEntry.getKey(), true), item.getCount(), 0, item.getSize(), checked,
                            getCategoryIcon(itemEntry.getKey()), formatSizeTime(item.getSize())));
                    mLog.debug("AbstractSelectContentActivity", "added %s, selectionType=%s to hashMap", itemEntry.getKey(),
                            hashMap.get(itemEntry.getKey()).getSelectionType().toString());
                    mMobileContentTransfer.setCategorySelected(itemEntry.getKey(), checked, 0);
                } else {
                    // Disallowed categories get no row and are deselected, so nothing hidden stays
                    // selected in the engine.
                    mMobileContentTransfer.setCategorySelected(itemEntry.getKey(), false, 0);
                }
            } else if (isContactPermissionDenied && itemEntry.getKey().equals("contacts.sync")) {
                // With the contacts permission denied, both contacts categories are deselected. If
                // the category is allowed, a PERMISSION_DENY row replaces any placeholder and is
                // registered with the permission helper.
                final MctSelection permDenyItem = new MctSelection(itemEntry.getKey(),
                        getCategoryTitle(itemEntry.getKey(), true), 0, getCategoryIcon(itemEntry.getKey()),
                        MctSelection$SelectionType.PERMISSION_DENY);
                //If contact permissions are denied disable transfer of contacts
                mMobileContentTransfer.setCategorySelected("contacts.sync", false, 0);
                mMobileContentTransfer.setCategorySelected("contacts.sync.nonTransferrable", false, 0);
                if (isCategoryAllowed("contacts.sync", this.sourceOs)) {
                    mPermissionHelper.addDeniedSelection("contacts.sync", permDenyItem);
                    hashMap.put("contacts.sync", permDenyItem);
                    mLog.debug("AbstractSelectContentActivity", "added %s, selectionType=%s to hashMap", "contacts.sync",
                            hashMap.get("contacts.sync").getSelectionType().toString());
                }
            }
        }
        // without permission to read messages, show a non-selectable item that asks for the permission
        boolean isMessagePermissionDeniedOnTarget = false;
        // Messages count as denied on the same two conditions as contacts, and also when the
        // source reported the status source_perm_denied.
        if (!mPermissionManager.hasMessagesPermission()) {
            isMessagePermissionDeniedOnTarget = true;
        } else {
            if (isOtgModeActive()) {
                final OTGManager otg = OTGManager.initialize(getApplicationContext(), mLog, null);
                if (otg.isMessagesDenied()) {
                    isMessagePermissionDeniedOnTarget = true;
                }
            }
        }

        //add a messages selection that asks the user for needed permission
        if (isMessagePermissionDeniedOnTarget || status.equals("source_perm_denied")) {
            // A PERMISSION_DENY row takes the messages key, and all message categories are
            // deselected, which also clears isNotifyEnabled.
            final MctSelection permDenyItem = new MctSelection("messages.sync",
                    getCategoryTitle("messages.sync", true), 0, getCategoryIcon("messages.sync"),
                    MctSelection$SelectionType.PERMISSION_DENY);
            disableMessagesSelection();
            if (isCategoryAllowed("messages.sync", this.sourceOs)) {
                mPermissionHelper.addDeniedSelection("messages.sync", permDenyItem);
                hashMap.put("messages.sync", permDenyItem);
                mLog.debug("AbstractSelectContentActivity", "added %s, selectionType=%s to hashMap", "messages.sync",
                        hashMap.get("messages.sync").getSelectionType().toString());
            }
        } else {
            // isNotifyEnabled can stay true here but cannot become true: it needs messages to
            // exist, the category to be allowed, and its earlier value to be true.
            final boolean isItemSupported = isCategoryAllowed("messages.sync", this.sourceOs);

            // add all messages in one item; keep it checked only when messages exist
            isNotifyEnabled = (total > 0) && isItemSupported && isNotifyEnabled;

            if (isItemSupported) {
                hashMap.put("messages.sync", new MctSelection("messages.sync",
                        getCategoryTitle("messages.sync", true), total, 0, messagesSize, isNotifyEnabled,
                        getCategoryIcon("messages.sync"), formatSizeTime(messagesSize)));
                mLog.debug("AbstractSelectContentActivity", "added %s, selectionType=%s to hashMap", "messages.sync",
                        hashMap.get("messages.sync").getSelectionType().toString());


            }

            // disable SMS/MMS if messages are not selected
            if (!isNotifyEnabled) {
                disableMessagesSelection();
            }
        }
        // Collects every row for the single broadcast at the end of the load.
        final RestoreDetails newCategories = createRestoreDetails();

        // get the content details for the selected timespan
        final int transferSource = transferSpinner.getSelectedTimeSpan();
        // transferSource holds the spinner's time span, which goes to pingWithSize before the
        // categories for that span are fetched.
        pingWithSize(transferSource);
        final List <TransferableCategory> transferableCategories = getTransferableCategories(transferSource);

        // medias
        for (final Iterator <TransferableCategory> iterator = transferableCategories.iterator(); iterator.hasNext(); ) {
            // Media rows start checked when the category has items; disallowed media are
            // deselected in the engine and get no row.
            final TransferableCategory category = iterator.next();
            if (isCategoryAllowed(category.getName(), this.sourceOs)) {
                hashMap.put(category.getName(),
                        new MctSelection(category.getName(), getCategoryTitle(category.getName(), true),
                                category.getCount(), category.getTransferredFiles(), category.getSizeInBytes(),
                                (category.getCount() > 0), getCategoryIcon(category.getName()),
                                formatSizeTime(category.getSizeInBytes())));
                mLog.debug("AbstractSelectContentActivity", "added %s, selectionType=%s to hashMap", category.getName(),
                        hashMap.get(category.getName()).getSelectionType().toString());
            } else {
                mMobileContentTransfer.setCategorySelected(category.getName(), false, 0);
            }
        }

        // add items to adapter
        long totalPayload = 0;
        // Final pass over all rows. Zero sizes for contacts, messages and call logs are estimated
        // at 1024 bytes per item, so 250 contacts give 256000 bytes. Each row then joins the
        // adapter, the payload total and the broadcast.
        for (MctSelection item : hashMap.values()) {
            if ((item.getSize() == 0) && ((item.getKey().equals("contacts.sync"))
                    || (item.getKey().equals("messages.sync")) || (item.getKey().equals("calllogs.sync")))) {
                // assign a small size per item when no size is known
                item.setSize(1024L * item.getCount());

            }
            adapter.addSelection(item);
            totalPayload += item.getSize();
            ItemCategory itemCategory = new ItemCategory(item.getName(), item.getCount(), 0, 0, item.getSize(), 0);
            newCategories.putCategory(item.getName(), itemCategory);
        }

        // Send data collections of initial payload.
        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("total_payload", totalPayload);
        // Whole seconds, truncated: an estimate of 90500 ms is recorded as 90.
        int et = (int) (wireStatistic.calculateMilliseconds(totalPayload) / 1000);
        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("initial_transfer_estimate", et);


        // sort
        adapter.sort(new AbstractSelectContentActivity$MCTSelectionSortComparator(this, (byte) 0));

        // bind to list control
        listView.setAdapter(adapter);
        // Saved checks apply only to rows that the adapter reports as selected, that pass the OS
        // filter and whose key was saved; other saved keys are ignored.
        if (restoredSelections != null) {
            final HashMap <String, MctSelection> savedItems = new HashMap <String, MctSelection>();
            for (final MctSelection rSelection : restoredSelections) {
                savedItems.put(rSelection.getKey(), rSelection);
            }
            // restore the checked state of matching items
            ArrayList<MctSelection> sourceSelection = adapter.getSelectedItems();
            sourceSelection = filterCategoriesForOs(sourceSelection, sourceOs);
            for (final MctSelection selected : sourceSelection) {
                final MctSelection rSelection = savedItems.get(selected.getKey());
                if (rSelection != null) {
                    // restore checked attribute
                    selected.setChecked(rSelection.isChecked());
                }
            }
            restoredSelections = null;
        }

        // refresh
        refreshAdapter();

        // notify selection change
        notifySelectionChanged();

        // broadcast the initial categories
        MctUpdateBroadcast.send(getApplicationContext(), getTransferSource(), newCategories, null, null);

        mLog.debug("AbstractSelectContentActivity", "loadAdapter() - end");

    }

    /**
     * Override to return true so onCreate leaves the list unloaded and the buttons disabled until
     * loadAdapter is called.
     */
    protected boolean shouldSkipLoad() {
        return false;
    }

    /**
     * Adds a NOT_FOUND row with no count or size; disallowed keys get no row.
     */
    private void addNotFoundSelection(Map <String, MctSelection> map, String key) {
        //Explicitly check we allow this content
        if (isCategoryAllowed(key, this.sourceOs)) {
            map.put(key, new MctSelection(key, getCategoryTitle(key, false), getCategoryIcon(key),
                    MctSelection$SelectionType.NOT_FOUND));
            mLog.debug("AbstractSelectContentActivity", "addNotFoundMctSelection %s, selectionType=%s to hashMap", key,
                    map.get(key).getSelectionType().toString());
        }
    }

    /**
     * Creates a new DO that stores all the data about
     * the categories against the target
     *
     * @return categories against the target
     */
    private RestoreDetails createRestoreDetails() {
        // Keeps categories by key, so putCategory with an existing key replaces that entry.
        // getCategories copies the values into an array in HashMap iteration order. Total size,
        // transferred size and elapsed time all read as zero.
        return new RestoreDetails() {

            long totalSize = 0;
            HashMap <String, ItemCategory> categories = new HashMap <String, ItemCategory>();

            public long getTotalSize() {
                return totalSize;
            }

            @Override
            public long getTransferredSize() {
                return 0;
            }

            @Override
            public long getElapsedTime() {
                return 0;
            }

            public void putCategory(String key, ItemCategory category) {
                categories.put(key, category);
            }

            public ItemCategory[] getCategories() {
                int index = 0;
                ItemCategory[] cat = new ItemCategory[categories.size()];

                for (Map.Entry <String, ItemCategory> entry : categories.entrySet()) {
                    cat[index] = entry.getValue();
                    index++;
                }
                return cat;
            }

            @Override
            public ItemCategory getCategory(String key) {
                return categories.get(key);
            }
        };
    }

    /**
     * For example, a 500 MB limit becomes 524288000 bytes, while 0 stays 0 and means no limit.
     */
    protected void applyTransferLimit() {
        transferLimit = getTransferLimitMb();
        mLog.debug("AbstractSelectContentActivity", "Transfer limit is " + String.valueOf(transferLimit) + " MB");
        transferLimit *= 1024 * 1024;
    }

    /**
     * Bind view variables from R
     */
    protected void bindViews() {
        // Looks up views from the layout that onCreate set, so it must run after setContentView.
        // It also installs the button and spinner listeners.
        selectedSizeView = (TextView) findViewById(R.id.Z);
        speedView = (TextView) findViewById(R.id.aX);
        timeView = (TextView) findViewById(R.id.S);
        showSpinner = getResources().getBoolean(R.bool.r);
        headerView = findViewById(R.id.aQ);
        limitView = (TextView) findViewById(R.id.aP);
        limitTextView = (TextView) findViewById(R.id.aM);
        estimateView = (TextView) findViewById(R.id.R);
        emptyView = (TextView) findViewById(R.id.aO);
        totalSizeView = (TextView) findViewById(R.id.bh);
        transferButton = (Button) findViewById(R.id.bg);
        secondaryButton = (Button) findViewById(R.id.bk);

        // The secondary button is made visible only when a boolean resource allows it; otherwise
        // it keeps its layout visibility.
        if (getResources().getBoolean(R.bool.D)) {
            secondaryButton.setVisibility(View.VISIBLE);
        }

        // In menu mode the transfer button is hidden and given a height of one pixel, and neither
        // button gets a click listener; the menu item starts the transfer instead.
        if (optionsMenuEnabled) {
            transferButton.setVisibility(View.INVISIBLE);
            transferButton.setHeight(1);
        } else {
            transferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the seconds spent choosing, so 95000 ms since onCreate is stored as
                    // 95, and the selected payload when the adapter exists, all before starting.
                    mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("content_selection_time",
                            (int) ((System.currentTimeMillis() - startTime) / 1000));
                    if (adapter != null) {
                        mDataCollectionWrapper.getDataCollection().getFunctionalDuration().put("selected_payload",
                                adapter.getSizeInBytes());
                    }
                    setAdditionalValue("transfer_type", "p2p");
                    startTransfer();
                }
            });
            secondaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTryLaterDialog();
                }
            });
        }

        transferSpinner = (TransferContentSpinner) findViewById(R.id.a);
        // Time span changes reload the category figures; while adapterLoaded is false they are
        // ignored.
        transferSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView <?> parentView, View selectedItemView, int position, long id) {
                if (adapterLoaded) {
                    final boolean wasEmpty;
                    // wasEmpty is true when no progress dialog is open, so the refresh dismisses
                    // only a dialog it opened itself.
                    if (progressDialog == null) {
                        wasEmpty = true;
                    } else {
                        wasEmpty = false;
                    }

                    if (wasEmpty) {
                        showProgressDialogRes(R.string.be);
                    }
                    
                    // The worker thread only posts the refresh back to the UI thread, where
                    // refreshAdapter and refreshSizeTimes update the views.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (wasEmpty) {
                                        dismissProgressDialog();
                                    }
                                    refreshAdapter();
                                    refreshSizeTimes();
                                }
                            });
                        }
                    }).start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView <?> parentView) {
            }
        });
        // The spinner is wired but hidden, so its time span stays at the current selection unless
        // something shows it again.
        transferSpinner.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.D);

        warningView = (View) findViewById(R.id.U);
    }

    /**
     * Returning false while the menu is disabled keeps Android from showing an options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        if (optionsMenuEnabled) {
            getMenuInflater().inflate(R.menu.a, menu);
        } else {
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The transfer item follows transferEnabled, and returning false while it is disabled
        // keeps the menu from being shown; a menu without that item is shown unchanged.
        MenuItem item = menu.findItem(R.id.w);
        if (item != null) {
            item.setEnabled(transferEnabled);
            return transferEnabled;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // While the menu is enabled, any selected item starts the transfer.
        if (optionsMenuEnabled) {
            startTransfer();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case REQUEST_TRUST_DEFAULT_SMS_APP:
                // Accepting goes straight to proceedWithTransfer. Declining unchecks the messages
                // row and runs it through itemListener so the engine, isNotifyEnabled and the
                // broadcast follow, then shows a toast.
                if (resultCode == RESULT_OK) {
                    // OK button selected
                    proceedWithTransfer();
                } else if (adapter != null) {
                    // User declined choice, so uncheck messages sync
                    MctSelection item = adapter.findByKey("messages.sync");
                    if (item != null) {
                        item.setChecked(false);
                        if (itemListener != null) {
                            itemListener.onItemCheckedChanged(item);
                        }
                        adapter.notifyDataSetChanged();
                        mToastFactory.makeText(getString(R.string.eD, getString(R.string.d)), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case REQUEST_TRY_LATER_APP_DEFAULT:
                // Accepting calls startTransfer again; warningShown is already true by then, so it
                // moves on to the messaging check.
                if (resultCode == RESULT_OK) {
                    startTransfer();
                }
                // Returns without calling super, unlike the other cases.
                return;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Start the transfer to the target device after verify that all possible
     * warnings were shown to the end user.
     */
    final void startTransfer() {
        // Does nothing until loadAdapter has run. The warning step needs a non-transferable
        // contacts row, contacts checked and the warning not yet seen. Its answer returns under
        // REQUEST_TRY_LATER_APP_DEFAULT, which calls this method again.
        if (adapterLoaded) {
            if (hasNonTransferable && !warningShown && isDefaultEnabled) {
                String title = getString(R.string.cf);
                String body = getString(R.string.cg);
                warningShown = true;
                final Intent intent = new Intent(this.getApplicationContext(), WarningResultActivity.class);
                intent.putExtra("TITLE_FULL", title);
                intent.putExtra("BODY_FULL", body);
                this.startActivityForResult(intent, REQUEST_TRY_LATER_APP_DEFAULT);
            } else {
                boolean shouldProceed = true;
                // With messages checked and the default messaging app required, the question
                // activity opens when enableMessagingComponents returns true, and
                // proceedWithTransfer waits for its result. If enableMessagingComponents returns
                // false, the transfer proceeds at once.
                if (isDefaultSmsRequired(isNotifyEnabled)) {
                    if (mDefaultMessagingAppUtils.enableMessagingComponents()) {
                        shouldProceed = false;
                        final Intent intent = new Intent(this, SetDefaultMessagingAppQuestionActivity.class);
                        // The messages count is passed only when the row exists.
                        MctSelection mctSelection = adapter.findByKey("messages.sync");
                        if (mctSelection != null) {
                            intent.putExtra("messages_count", mctSelection.getCount());
                        }
                        startActivityForResult(intent, REQUEST_TRUST_DEFAULT_SMS_APP);
                    }
                }

                if (shouldProceed) {
                    proceedWithTransfer();
                }
            }
        }
    }

    /**
     * Enables the transfer button and shows the limit warning for the current selection
     *
     * @param totalSize size in bytes
     */
    @SuppressLint("NewApi")
    protected final void updateTransferButton(final long totalSize, final long estimatedSize) {
        //Button should be enabled if we have valid selections and no warnings are defined or the selection is between
        // 0 and the warned over limit
        boolean enabled = adapter.getCheckedCount() > 0 && totalSize > 0 && (transferLimit <= 0 || (estimatedSize <= transferLimit));
        //Warning area should be visible if transfer is disabled and some selection exists (container etc should be hidden if
        // no selection exists at all)
        warningView.setVisibility((!enabled && adapter.getCheckedCount() != 0) ? View.VISIBLE : View.GONE);
        //Change limited over warning text to limit
        limitTextView.setText(formatTransferLimit(transferLimit));

        // For example, a 500 MB limit is 524288000 bytes. An estimate of 600 MB with two rows
        // checked disables the button and shows the warning, while with nothing checked the
        // warning stays hidden.
        transferButton.setEnabled(enabled);

        // The menu is rebuilt only when the enabled state flips.
        if (transferEnabled != enabled) {
            transferEnabled = enabled;
            invalidateOptionsMenu();
        }
    }

    /**
     * Fetches categories again for the current time span and pushes the checked state of each
     * selected, OS-allowed row to the engine with that span. The messages row fans out to SMS, MMS
     * and attachments unless its key is itself a transferable category. The list is then rebound
     * and the size display refreshed.
     */
    final void refreshAdapter() {
        mLog.debug("AbstractSelectContentActivity", "updateAdapter() - start");
        final int transferSource = transferSpinner.getSelectedTimeSpan();
        pingWithSize(transferSource);

        getTransferableCategories(transferSource);

        // apply the current selection states to the transfer
        ArrayList<MctSelection> sourceSelection = adapter.getSelectedItems();
        sourceSelection = filterCategoriesForOs(sourceSelection, sourceOs);
        for (final MctSelection ms : sourceSelection) {
            if (!isTransferableCategory(ms.getKey()) && "messages.sync".equals(ms.getKey())) {
                mMobileContentTransfer.setCategorySelected("sms.sync", ms.isChecked(), transferSource);
                mMobileContentTransfer.setCategorySelected("mms.sync", ms.isChecked(), transferSource);
                mMobileContentTransfer.setCategorySelected("mms.sync.attachments", ms.isChecked(), transferSource);
            } else {
                mMobileContentTransfer.setCategorySelected(ms.getKey(), ms.isChecked(), transferSource);
            }
        }

        // refresh bind to list control
        listView.setAdapter(adapter);

        notifySelectionChanged();

        mLog.debug("AbstractSelectContentActivity", "updateAdapter() - end");
    }

    /**
     * Indicates if this transfer needs that the destination device to be set as
     * default SMS app
     *
     * @param isNotifyEnabled user selected to backup sms
     * @return true if the destination device should be set as default SMS app
     */
    protected boolean isDefaultSmsRequired(boolean isNotifyEnabled) {
        // becomeDefaultMessagingApp is called only when messages are checked; it receives the
        // debug property force.need.to.be.default.sms.app, which defaults to false.
        return isNotifyEnabled &&
                mDefaultMessagingAppUtils.becomeDefaultMessagingApp(
                        mDebugProperties.getBoolean("force.need.to.be.default.sms.app", false));
    }

    /**
     * Deselects the messages key and its three underlying categories with time span 0 and clears
     * isNotifyEnabled, so startTransfer skips the default-messaging question.
     */
    private void disableMessagesSelection() {
        mMobileContentTransfer.setCategorySelected("messages.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("sms.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("mms.sync", false, 0);
        mMobileContentTransfer.setCategorySelected("mms.sync.attachments", false, 0);
        isNotifyEnabled = false;
    }

    @Override
    protected final Object getLogContext() {
        return "MCT_SelectContent";
    }
}
