/*
 * Shows content categories in a list, keeps the user's check marks, and turns them into transfer
 * broadcasts. After its view is created the fragment registers with ClientInventoryDataSet. Each
 * inventory refresh copies that data set's selections into the adapter, in the order of a key
 * array from resources, and applies any checks the user already changed. It then recomputes the
 * size, the time estimate, the storage warning and the transfer button state through
 * updateSizeDisplay. Checking an item records it in savedSelections and reruns the same update.
 * The transfer button broadcasts commands and sets transferStarted, after which inventory
 * refreshes no longer change the list.
 */
package com.minonia.mct.android.ui.launcher;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.launcher.R;
import com.minonia.mct.ui.adapters.MctSelection;
import com.minonia.util.Log;
import com.minonia.util.LogImpl;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class contentListFragment extends Fragment
        implements ClientInventoryCallback {
    protected ListView listView;
    protected SntContentAdapter adapter;
    protected SntContentAdapter.OnItemListener itemListener;
    /**
     * Category keys from a resource array; their order sets each selection's slot in the adapter
     * and the sort order used by the selection comparator.
     */
    protected List<String> itemKeys;
    /**
     * Set in onAttach only when the host context implements the interface; otherwise it stays
     * null.
     */
    public contentListFragment$IContentListSelections selectionListener;
    private Context context = null;
    Log log = new LogImpl();
    private boolean pending = false;

    /**
     * Set once transfer commands are broadcast; while true, updateAdapterData leaves the list and
     * totals unchanged.
     */
    boolean transferStarted = false;

    /**
     * These views are looked up in onCreateView and stay null until then; updateSizeDisplay checks
     * each for null before use.
     */
    TextView sizeView = null;
    TextView timeView = null;
    TextView storageWarningView = null;
    View transferButton = null;
    TextView transferButtonText = null;

    /**
     * Last state of each item the user toggled, keyed by selection key; it overrides the
     * count-based default check whenever inventory data is reapplied.
     */
    HashMap<String, MctSelection> savedSelections = new HashMap<String, MctSelection>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("contentListFragment", "onCreate()");

    }

    /**
     * Inflates the layout, wires the skip and transfer buttons when the nested action views exist,
     * and caches the text views used by updateSizeDisplay.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        log.debug("contentListFragment", "onCreateView()");

        View view = inflater.inflate(R.layout.a, container, false);
        View vActions = view.findViewById(R.id.g);
        // Each lookup depends on the one before it, so a missing container leaves the later views
        // null and their listeners unset.
        View vButtons = vActions != null ? vActions.findViewById(R.id.h) : null; // action buttons
        final View skipButton = vButtons != null ? vButtons
                .findViewById(R.id.a) : null;   // skip button
        if (skipButton != null) {
            skipButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    log.debug("contentListFragment", "onBtnSkip()");
                    sendUserAction("SKIP");
                }
            });
        }


        if (vButtons != null) {
            transferButton = vButtons.findViewById(R.id.b);  // transfer button
        }
        if (transferButton != null) {

            transferButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    log.debug("contentListFragment", "onBtnTransfer()");

                    try {
                        Intent transferIntent;

                        // A partial transfer is requested only while some item is still scanning,
                        // because isScanComplete reports true when there is no adapter; the
                        // partial string lists every item as checked or not.
                        if (!isScanComplete() && adapter != null) {
                            // content is still being discovered: request a partial transfer
                            transferIntent = new Intent("com.minonia.mct.transferCommand");
                            transferIntent.putExtra("COMMAND_ID", 10);
                            transferIntent.putExtra(
                                    "PARTIAL_TRANSFER_EXTRA",
                                    buildCategorySelection(true));

                            getActivity().sendBroadcast(transferIntent);
                        } else {

                            //broadcast the category selection
                            transferIntent = new Intent("com.minonia.mct.transferCommand");
                            // A full transfer needs two broadcasts in this order: command 1
                            // carries the checked keys, then command 2 starts the transfer.
                            transferIntent.putExtra("COMMAND_ID", 1);
                            transferIntent.putExtra(
                                    "CATEGORY_SELECTION",
                                    buildCategorySelection(false));
                            getActivity().sendBroadcast(transferIntent);

                            //broadcast the start transfer command
                            transferIntent = new Intent("com.minonia.mct.transferCommand");
                            transferIntent.putExtra("COMMAND_ID", 2);
                            getActivity().sendBroadcast(transferIntent);
                        }

                        // Set only after the broadcasts, so an exception before this line leaves
                        // later inventory refreshes still able to rewrite the list.
                        transferStarted = true;

                        sendUserAction("TRANSFER");

                    } catch (Exception e) {
                        log.error("contentListFragment", e.toString());
                    }
                }
            });

            // The button starts unclickable; updateTransferButton makes it clickable once its
            // conditions allow a transfer.
            transferButton.setClickable(false);
        }

        transferButtonText = view.findViewById(R.id.n);
        sizeView = view.findViewById(R.id.d);
        timeView = view.findViewById(R.id.e);
        storageWarningView = view.findViewById(R.id.c);

        // The button text starts in the disabled color until updateTransferButton switches it.
        setDisabledTextColor(transferButtonText);

        // On first creation the adapter is still null, so this pass computes zero totals and hides
        // the size and time views; getView() is also still null, so the button is left alone.
        updateSizeDisplay();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log.debug("contentListFragment", "onViewCreated()");

        try {

            // Use keys list to sort order and order main listview
            itemKeys = Arrays.asList(getResources().getStringArray(R.array.a));

            listView = view.findViewById(R.id.f);

            initTransferItemsList(view);
            ClientInventoryDataSet.getInstance();
            ClientInventoryDataSet.addCallback(this);
        } catch (Exception e) {
            log.debug("contentListFragment", "Exception in onViewCreated(): " + e.toString());
        }
    }

    /**
     * Unregisters the callback added in onViewCreated so the data set stops calling into a
     * fragment that has no view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ClientInventoryDataSet.getInstance();
        ClientInventoryDataSet.removeCallback(this);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log.debug("contentListFragment", "onAttach()");
        if (context instanceof contentListFragment$IContentListSelections) {
            selectionListener = (contentListFragment$IContentListSelections) context;
        }
        // initTransferItemsList builds the adapter from this context, so onAttach must run before
        // onViewCreated, which the fragment lifecycle provides.
        this.context = context;
        log.setEnabled(true);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Creates the adapter only once and reuses it when the view is recreated, fills it from the
     * data set, and then attaches it to listView on the UI thread.
     */
    private void initTransferItemsList(View view) {
        log.debug("contentListFragment", "initTransferItemsList()");

        try {
            if (adapter == null) {
                itemListener = initItemListener();
                adapter = new SntContentAdapter(
                        context, itemListener,
                        context.getResources().getString(R.string.b));
            }

            updateAdapterData();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setAdapter(adapter);
                }
            });
        } catch (Exception e) {
            log.debug("contentListFragment", "Exception in initTransferItemsList(): " + e.toString());
        }
    }


    /**
     * Builds the adapter callback that records each toggled item in savedSelections and recomputes
     * the totals; the listener is also stored in itemListener.
     */
    private SntContentAdapter.OnItemListener initItemListener() {
        log.debug("contentListFragment", "setOnItemSelectedListener() called");

        try {

            itemListener = new SntContentAdapter.OnItemListener() {

                @Override
                public final void onItemCheckedChanged(MctSelection item) {
                    if(item.isSelectable()) {

                        // update UI
                        item.setChecked(item.isChecked());

                        // No log line is written for the messages.sync key; the timespan argument
                        // is always -1.
                        if (!"messages.sync".equals(item.getKey())) {
                            log.debug("contentListFragment", "OnItemCheckedChanged(): itemkey=%s, checked=%b, timespan=%d",
                                item.getKey(),
                                item.isChecked(),
                                -1);
                        }
                    }

                    // Recorded even for unselectable items, so updateAdapterData reapplies this
                    // checked state on the next refresh.
                    savedSelections.put(item.getKey(), item);

                    updateSizeDisplay();
                }
            };
        } catch (Exception e) {
            log.debug("contentListFragment", "Exception in setOnItemSelectedListener() - " + e.toString());
        }

        return itemListener;
    }


    /**
     * Broadcasts which button the user pressed, SKIP or TRANSFER in this class, as the USER_ACTION
     * extra.
     */
    final void sendUserAction(String userAction) {
        Intent intent = new Intent("com.minonia.mct.sntUserAction");
        intent.putExtra("USER_ACTION", userAction);
        getActivity().sendBroadcast(intent);
    }


    /**
     * Returns false if any checked item is still scanning. It returns true otherwise, including
     * when there is no adapter or item array, and an exception also leaves it true.
     */
    private boolean canStartTransfer() {
        boolean next = true;

        try {
            if (adapter != null) {
                MctSelection[] items = adapter.getItems();

                if (items != null) {
                    for (MctSelection item : items) {
                        if (item != null && item.isScanning() && item.isChecked()) {
                            next = false;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }

        return next;
    }


    /**
     * Same scan check as canStartTransfer but over all items, checked or not; with no adapter it
     * reports the scan as complete.
     */
    final boolean isScanComplete() {
        boolean done = true;
        try {
            if (adapter != null) {
                MctSelection[] items = adapter.getItems();
                if (items != null) {
                    for (MctSelection item : items) {
                        if (item != null && item.isScanning()) {
                            done = false;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }

        return done;
    }


    // if in doubt, leave the transfer button grayed out
    private void updateTransferButton(long total, boolean outofSpace, long count) {

        // Disables the button when a checked item is still scanning, when neither the size nor the
        // count is positive, or when storage is short. Otherwise it enables the button and sets
        // the text color. For example, a total of 0 with a count of 3 still enables it if nothing
        // checked is scanning. The views are found again through getView(), so nothing happens
        // before onCreateView returns.
        try {
            View appButton = null;
            View vActions;
            View vButtons;
            TextView tButtonTxt = null;

            if (getView() != null) {

                vActions = getView().findViewById(R.id.g);
                vButtons = vActions != null ? vActions.findViewById(R.id.h) : null; // action buttons
                if (vButtons != null) {
                    appButton = vButtons.findViewById(R.id.b);
                    tButtonTxt = vButtons.findViewById(R.id.n);
                }

                if (appButton != null) {
                    if (!canStartTransfer() || (total <= 0 && count <= 0) || outofSpace) {
                        appButton.setEnabled(false);
                        setDisabledTextColor(tButtonTxt);
                    } else {
                        appButton.setEnabled(true);
                        appButton.setClickable(true);
                        if (tButtonTxt != null) {
                            try {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                    tButtonTxt.setTextColor(getResources().getColor(R.color.b, getContext().getTheme()));
                                } else {
                                    tButtonTxt.setTextColor(getResources().getColor(R.color.b));
                                }
                            }
                            catch (Exception e) {
                                log.debug("contentListFragment", "activeNext - transferButtonTxt err : " + e.getMessage());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }
    }


    /**
     * Encodes adapter items as key:value pairs, each ending in a semicolon. The partial form lists
     * every non-null item, so keys a and b with only a checked give a:1;b:0;. The full form lists
     * only checked items, as key:all;. On any exception it returns what was built so far, possibly
     * empty.
     */
    private String buildCategorySelection(boolean partialTransferRequest) {

        String categorySelection = "";


        try {
            MctSelection[] items = adapter != null ? adapter.getItems() : null;

            if (partialTransferRequest) {
                for (MctSelection item : items) {
                    if (item == null) continue;
                    categorySelection += item.isChecked() ? (item.getKey() + ":1;") : (item.getKey() + ":0;");
                }
            } else {
                for (MctSelection item : items) {
                    if(item != null && item.isChecked()) {
                        categorySelection += item.getKey() + ":all;";
                    }
                }
            }

            log.debug("contentListFragment", "Partial Transfer: " + partialTransferRequest
                    + ";getCategorySelectionString() - " + categorySelection);

        } catch (Exception e) {
            log.error("contentListFragment", e.toString());
        }

        return categorySelection;
    }


    /**
     * Sums the size, count and time estimate over checked, selectable items, shows them, sets the
     * storage warning, and updates the transfer button; it returns the total size in bytes.
     */
    final long updateSizeDisplay() {

        boolean outofSpace = false;

        // update selected items size
        long totSize = 0;
        long totTime = 0;
        long totCount = 0;

        if (adapter != null) {
            MctSelection[] items = adapter.getItems();

            for (MctSelection item : items) {
                if (item != null && item.isSelectable() && item.isChecked()) {
                    totSize += item.getSize();

                    String time = item.getSizeTime();
                    totCount += item.getCount();

                    // An empty time or "0" is skipped rather than parsed.
                    if (time != null && !time.isEmpty() && !time.equals("0")) {
                        totTime += parseTimeMillis(time);
                    }
                }
            }
        }

        if (totSize > 0 && totTime == 0) {
            // selection without a time estimate counts as one second
            totTime += 1000; // one second
        }

        // main text view
        if (sizeView != null && timeView != null) {
            if (totSize > 0 && totTime > 0) {
                sizeView.setVisibility(View.VISIBLE);
                timeView.setVisibility(View.VISIBLE);

                sizeView.setText(getString(R.string.d) + " " + formatBytes(totSize));

                StringBuilder timeTxt = new StringBuilder();

                // totTime is in milliseconds; for example, 3,725,000 gives 1 hour, 2 minutes and 5
                // seconds, and hours are not capped at 24.
                long seconds = totTime / 1000 % 60;
                long minutes = totTime / (1000 * 60) % 60;
                long hours = totTime / (1000 * 60 * 60);

                String shrV = getResources().getString(R.string.K); //Hour Singular
                String shrP = getResources().getString(R.string.L); //Hours Plural
                String smV = getResources().getString(R.string.M);  //Minute Singular
                String smP = getResources().getString(R.string.N); //Minutes Plural
                String ssV = getResources().getString(R.string.O); //Second Singular
                String ssP = getResources().getString(R.string.P); //Seconds Plural

                if (hours != 0) {
                    timeTxt.append(" " + hours);
                    timeTxt.append(hours > 1 ? " " + shrP : " " + shrV);
                }
                if (minutes > 0) {
                    timeTxt.append(" " + minutes);
                    timeTxt.append(minutes > 1 ? " " + smP : " " + smV);
                }
                // Seconds appear only under an hour and below five minutes, so the 3,725,000
                // example shows only hours and minutes.
                if (seconds > 0 && hours == 0 && minutes < 5) {
                    timeTxt.append(" " + seconds);
                    timeTxt.append(seconds > 1 ? " " + ssP : " " + ssV);
                }

                String tmp = timeTxt.toString();

                timeView.setText(getString(R.string.e) + " " + tmp);

                // The content description takes the displayed text with abbreviations replaced by
                // words; the visible text keeps the resource strings unchanged.
                tmp = tmp.replace("sec", "Second");
                tmp = tmp.replace("secs", "Seconds");
                tmp = tmp.replace("hrs", "hours");
                tmp = tmp.replace("hr", "hours");
                tmp = tmp.replace("min", "minute");
                tmp = tmp.replace("mins", "Minutes");
                String Msg = tmp;
                timeView.setContentDescription(getString(R.string.A) + " " + Msg);
            } else {
                sizeView.setVisibility(View.INVISIBLE);
                timeView.setVisibility(View.INVISIBLE);
            }

            // check storage space
            if (storageWarningView != null) {
                // Free space is measured on the public Downloads directory. A selection that would
                // leave 1024 bytes or less shows the warning and blocks the transfer; for example,
                // 10,000 bytes free and 9,000 selected leaves 1,000, which warns.
                if (totSize > 0) {
                    File baseDir = new File(Environment
                            .getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS)
                            .getAbsolutePath());

                    long space = getAvailableBytes(baseDir) - totSize;

                    String msg = null;

                    if (space <= (1024)) {
                        msg = getString(R.string.z);
                    }

                    if (msg != null) {
                        outofSpace = true;
                        storageWarningView.setVisibility(View.VISIBLE);
                        storageWarningView.setText(msg);
                    } else {
                        // hide warning if selection is not too big
                        storageWarningView.setVisibility(View.GONE);
                    }
                } else {
                    storageWarningView.setVisibility(View.GONE);
                }
            }
        }

        // Runs even when the text views are absent, so the button state follows the latest totals.
        updateTransferButton(totSize, outofSpace, totCount);

        return totSize;
    }


    /**
     * Applies the disabled color, using the theme-aware getColor on API 23 and later.
     */
    private void setDisabledTextColor(TextView tButtonTxt) {
        if (tButtonTxt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tButtonTxt.setTextColor(getResources().getColor(R.color.a, getContext().getTheme()));
            } else {
                tButtonTxt.setTextColor(getResources().getColor(R.color.a));
            }
        }
    }


    /**
     * Parses an "HH:mm:ss" string as a UTC time on the epoch day, so the millisecond value is the
     * duration. For example, "01:00:05" gives 3,605,000. Unparseable input gives 0.
     */
    private static long parseTimeMillis(String timeMillisString) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
        s.setTimeZone(TimeZone.getTimeZone("UTC"));

        long mils = 0;

        if (timeMillisString != null && !timeMillisString.isEmpty()) {
            try {
                c.setTime(s.parse(timeMillisString));
                mils = c.getTimeInMillis();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return mils;
    }


    /**
     * Free bytes on the file system that holds root: the long-returning StatFs methods from API
     * 18, and before that the int ones with a long cast before multiplying.
     */
    private static long getAvailableBytes(File root) {
        android.os.StatFs stat = new android.os.StatFs(root.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= 18) {
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
    }


    /**
     * Picks the unit from log base 1024 of the value and prints at most one decimal. For example,
     * 1,536 gives a log of about 1.06, so the unit is KB and the result is "1.5 KB"; 1,023 stays
     * "1,023 B". Zero or a negative value gives "0".
     */
    private static String formatBytes(long bytes) {
        if (bytes <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes
                / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * Callback from the registered data set; reapplies its selections to the adapter.
     */
    @Override
    public final void onInventoryRefreshed() {

        updateAdapterData();
    }

    /**
     * Takes a total size as a decimal string, where a non-numeric string makes parseLong throw,
     * and runs the same storage check as updateSizeDisplay. Count 0 is passed, so the button is
     * enabled only when the total is positive and storage suffices.
     */
    @Override
    public final void onInventorySizeChanged(String totalBytes) {

        boolean outofSpace = false;
        long total = Long.parseLong(totalBytes);

        if (storageWarningView != null) {

            if (total > 0) {
                File baseDir = new File(Environment
                        .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath());

                long space = getAvailableBytes(baseDir) - total;

                String msg = null;

                if (space <= (1024)) {
                    msg = getString(R.string.z);
                }

                if (msg != null) {
                    outofSpace = true;
                    storageWarningView.setVisibility(View.VISIBLE);
                    storageWarningView.setText(msg);
                } else {
                    storageWarningView.setVisibility(View.GONE); // hide warning if fits into free space
                }
            } else {
                storageWarningView.setVisibility(View.GONE);
            }
        }

        updateTransferButton(total, outofSpace, 0);
    }

    /**
     * For each key in itemKeys, finds the data set's selection with that key and stores it at the
     * same index in adapter.items; keys with no match leave their slot unchanged. A selection
     * starts checked when its count is positive, unless savedSelections holds its key, in which
     * case the saved checked state is used.
     */
    private void updateAdapterData() {   // Sync with ClientInventoryDataSet

        log.debug("contentListFragment", "updateAdapterDataSet()");

        ClientInventoryDataSet.getInstance();

        HashMap<String, MctSelection> ASet = ClientInventoryDataSet.getSelections();
        // A null map or a started transfer skips the whole update, including the list redraw and
        // the totals refresh.
        boolean b_AddSelectedItems = ASet != null && !transferStarted;  // Do not update when transfer is in progress

        if (b_AddSelectedItems) {

            Collection<MctSelection> itemsSet = ASet.values();

            if (itemKeys != null) {
                for (int i = 0; i < itemKeys.size(); i++) {
                    MctSelection sel = null;
                    String key = itemKeys.get(i);

                    if (key != null && itemsSet != null) {

                        for (MctSelection item : itemsSet) {
                            // Linear search for each key, so the work is the number of keys times
                            // the number of selections; every item in the map needs a non-null key
                            // here.
                            if (item.getKey().equals(key)) {
                                sel = item;
                                break;
                            }
                        }
                    }
                    if (sel != null) {
                        boolean selected = sel.getCount() > 0;
                        String Key = sel.getKey();
                        boolean isKey = savedSelections != null && Key != null && savedSelections.containsKey(Key);
                        // For example, a count of 5 saved as unchecked gives false, and a count of
                        // 0 saved as checked gives true.
                        selected = isKey ? savedSelections != null ? savedSelections.get(Key) != null
                                && Key != null && savedSelections.containsKey(Key)
                                ? savedSelections.get(Key).isChecked() : false
                                : false
                                : selected;
                        sel.setChecked(selected);

                        // place the selection at the position of its key
                        SntContentAdapter contentAdapter = adapter;
                        int size = itemKeys.size();
                        // The array is sized to itemKeys, so slots follow the resource order and
                        // slots for absent keys stay null; the item loops elsewhere skip null
                        // entries.
                        if (contentAdapter.items == null) {
                            contentAdapter.items = new MctSelection[size];
                        }
                        if (contentAdapter.items != null) {
                            contentAdapter.items[i] = sel;
                        }
                    }
                }
            }

            if (adapter != null) {
                log.debug("contentListFragment", "NotifyDatasetChanged");
                // Redraws the list, then recomputes the totals from the new check marks.
                adapter.notifyDataSetChanged();
                updateSizeDisplay();
            }
        }
    }

}
