/*
 * Runs the receiving side's transfer-progress screen. It turns category progress reports into list
 * rows, a progress bar, an ETA line and a status line, and it offers an optional
 * app-recommendation panel alongside. updateProgress builds sorted rows on the calling thread and
 * posts the view updates to the UI thread. When the categories report complete, it marks allDone
 * and then either finishes at once or waits for the recommendation flow to end. The flags
 * finished, allDone, dismissed and declined are shared by the Yes dialog's dismiss listener, the
 * No button and the completion branch, and each of the three runs the same check before calling
 * onTransferDone and finish. Views are looked up in initViews, so that must run before
 * onTransferReady, stopTransfer2 or updateProgress touch them.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.p2p.adapters.ApplicationRecomendationAdapter;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.ui.adapters.ContentProgressAdapter;
import com.minonia.mct.ui.adapters.ContentProgressAdapter$Callback;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.storage.factory.FileFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractTargetTransferInProgressActivity extends AbstractTransferInProgressActivity {
    private GridView recommendationGrid;

    /**
     * Its packageBundles and appNames lists are read by grid position in the click handler, and
     * the size of packageBundles decides in onTransferReady whether the panel can appear.
     */
    ApplicationRecomendationAdapter recommendationAdapter;

    /**
     * Placed after the formatted duration in the ETA text; this class never assigns it.
     */
    protected String etaSuffix;

    protected View progressView;

    protected View pauseView;

    protected ContentProgressAdapter progressAdapter;

    protected ProgressBar progressBar;

    protected Button actionButton;

    protected TextView sizeTextView;

    protected TextView statusTextView;

    protected ImageView closeImage;

    protected TextView etaTextView;

    protected Button yesButton;

    protected Button noButton;

    protected RelativeLayout recommendationLayout;

    protected Dialog recommendationDialog;

    /**
     * Filled in onCreate from a string array resource; ItemCategorySortComparator orders rows by
     * each name's index in this list.
     */
    protected List<String> categoryOrder;

    @Inject
    ApiConfigManager mApiConfigManager;

    @Inject
    protected DialogFactory mDialogFactory;

    /**
     * Set by the recommendation dialog's dismiss listener and reset to false when the screen
     * finishes through the shared completion check.
     */
    protected boolean dismissed = false;

    /**
     * Set by the No button; together with dismissed, it tells the completion check that the
     * recommendation flow has ended.
     */
    protected boolean declined = false;

    /**
     * Guards onTransferDone and finish so they run at most once; it is set true before every such
     * call and never cleared.
     */
    boolean finished = false;

    /**
     * Set only when updateProgress sees the categories report complete; Yes/No completion waits on
     * it.
     */
    boolean allDone = false;

    @Inject
    FileFactory mFileFactory;

    /**
     * Persisted as "download_app_stop" so that a later onTransferReady shows the recommendation
     * panel again even after an earlier Yes or No.
     */
    private boolean stopRequested = false;

    @Inject
    PreferenceManager mPreferenceManager;

    /**
     * When true, completion in updateProgress does not finish by itself and waits for the Yes
     * dialog's dismissal or a No click.
     */
    public boolean recommendationShown = false;

    /**
     * Kept in step with selectedNames by the grid click handler; both are saved to preferences as
     * comma-joined strings.
     */
    protected ArrayList<String> selectedBundles = new ArrayList<String>();

    protected ArrayList<String> selectedNames = new ArrayList<String>();
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryOrder = Arrays.asList(getResources().getStringArray(R.array.m));
        // Chooses the ETA source in updateProgress: true uses the locally computed lastPing, false
        // uses the estimatedTime passed in.
        isReady = getResources().getBoolean(R.bool.O);
        // Resetting to 1000 lets the first progress update with isReady recompute lastPing, since
        // recomputation happens only while lastPing is at most 1000.
        ContentTransferBaseActivity.lastPing = 1000L;
    }

    /**
     * Back is swallowed, so the screen is left only through the close image, the action button or
     * completion.
     */
    @Override
    public void onBackPressed() {
        //intentionally empty
    }

    @Override
    protected void initViews() {
        
        // Starts with no rows. updateProgress supplies the categories on each update.
        progressAdapter = new ContentProgressAdapter(new ItemCategory[0], this, new ContentProgressAdapter$Callback() {
            @Override
            public int getIcon(final String name) {
                return getCategoryIcon(name);
            }

            @Override
            public int getCompletedIcon() {
                return R.drawable.c;
            }

            @Override
            public int getErrorIcon() {
                return R.drawable.a;
            }

            @Override
            public String getLabel(final String name) {
                String result = getCategoryTitle(name, false);
                if ("contacts.sync".equals(name)) {
                    result += " " + getString(R.string.bm);
                }
                return result;
            }
        });

        // Cleared each time the views are set up, so onTransferReady treats the recommendation
        // flow as unfinished until No sets it true.
        mPreferencesEndPoint.putBoolean("recommendation_completed", false);

        statusTextView = (TextView) findViewById(R.id.aA);
        etaTextView = (TextView) findViewById(R.id.T);
        progressView = findViewById(R.id.B);
        // Hidden at start; setProgressViewsVisible later shows it and pauseView in opposite
        // states.
        progressView.setVisibility(View.INVISIBLE);
        pauseView = findViewById(R.id.aJ);
        progressBar = (ProgressBar) findViewById(R.id.ay);
        sizeTextView = (TextView) findViewById(R.id.Q);
        recommendationLayout = (RelativeLayout) findViewById(R.id.c);
        ListView listView = (ListView) findViewById(R.id.ai);

        actionButton = (Button) findViewById(R.id.az);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onStopRequested();
            }
        });

        TextView contentTransferDescription = (TextView) findViewById(R.id.aN);
        if (contentTransferDescription != null) {
            contentTransferDescription.setText(getString(R.string.cD, getString(R.string.d)));
        }
        yesButton = (Button) findViewById(R.id.q);
        if (yesButton != null) {
            // Yes starts disabled and is enabled by the grid click handler once at least one app
            // is checked.
            yesButton.setEnabled(false);
        }
        noButton = (Button) findViewById(R.id.m);

        recommendationGrid = (GridView) findViewById(R.id.Y);
        recommendationAdapter = new ApplicationRecomendationAdapter(this, mLog, mApiConfigManager);

        // Without the grid, neither the Yes nor the No listener is attached.
        if (recommendationGrid != null) {

            recommendationGrid.setAdapter(recommendationAdapter);
            recommendationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int pos,
                        final long id) {

                    CheckBox cb = (CheckBox) view.findViewById(R.id.v);
                    cb.setChecked(!cb.isChecked()); // Toggle the checkbox

                    boolean isChecked = cb.isChecked();

                    // The same position indexes both adapter lists, so packageBundles and appNames
                    // must stay parallel.
                    String labelPackageBundle = recommendationAdapter.packageBundles.get(pos);
                    String labelPackageName = recommendationAdapter.appNames.get(pos);

                    // If we checked it, add the name to the SelectedItems list
                    // if false , remove the name from the list
                    if (isChecked) {
                        selectedBundles.add(labelPackageBundle);
                        selectedNames.add(labelPackageName);
                    } else {
                        // List.remove(Object) drops the first equal entry, so a duplicate bundle
                        // or name leaves one copy behind.
                        selectedBundles.remove(labelPackageBundle);
                        selectedNames.remove(labelPackageName);
                    }
                    // toString gives "[a, b]", and the regex strips brackets and all whitespace,
                    // giving "a,b"; for example ["x.y", "z"] becomes "x.y,z". Whitespace inside a
                    // name is removed as well.
                    String preselectedBundles = selectedBundles.toString().replaceAll("[\\s\\[\\]]", "");
                    mPreferencesEndPoint.putString("download_app_bundle", preselectedBundles);

                    String preselectedNames = selectedNames.toString().replaceAll("[\\s\\[\\]]", "");
                    mPreferencesEndPoint.putString("download_app_name", preselectedNames);
                    // Yes stays enabled exactly while some bundle is selected.
                    if (selectedBundles != null && !selectedBundles.isEmpty()) {
                        yesButton.setEnabled(true);
                    } else {
                        yesButton.setEnabled(false);
                    }
                    mLog.debug(getLogContext().toString(), "onItemClick@@= " + preselectedBundles
                            + "Names= " + preselectedNames);

                }
            });

            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mLog.debug(getLogContext().toString(),
                            "onClickYES@@" + dismissed);
                    // Yes hides the panel, records status 1 and the analytics values, then shows
                    // the timed dialog; finishing is left to that dialog's dismiss listener, and
                    // recommendation_completed is not set here.
                    recommendationLayout.setVisibility(View.GONE);
                    mPreferencesEndPoint.putInt("recommend_status", 1);
                    for (int i = 0; i < selectedNames.size(); i++) {
                        mLog.debug(getLogContext().toString(),
                                "onClickYES@@ adding application into analytics " + selectedNames.get(i));
                    }
                    // Names are joined with commas, keeping any spaces, unlike the preference
                    // strings above.
                    setAdditionalValue("selectedapp", StringUtils.join(selectedNames, ','));
                    setAdditionalValue("appRecommendation", yesButton.getText().toString());

                    // Show the dialog once Yes is clicked
                    showRecommendationDialog();

                }
            });

            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // No records status -1 and marks the recommendation flow complete in
                    // preferences, so the next onTransferReady shows the panel only if the flag
                    // resource is off or a stop was recorded.
                    declined = true;
                    mLog.debug(getLogContext().toString(),
                            "onClickNO@@" + declined);
                    recommendationLayout.setVisibility(View.GONE);
                    mPreferencesEndPoint.putInt("recommend_status", -1);

                    // Save preference if recommendation flow completed - either
                    // yes or No
                    mPreferencesEndPoint.putBoolean("recommendation_completed", true);
                    setAdditionalValue("appRecommendation", noButton.getText().toString());
                    // Finishes here only if the transfer already reported completion; otherwise
                    // the completion branch in updateProgress finishes later, seeing declined set.
                    if (!finished && allDone && (dismissed || declined)) {
                        finished = true;
                        dismissed = false;
                        declined = false;
                        allDone = false;
                        onTransferDone();
                        finish();
                    }
                }
            });
        }

        closeImage = (ImageView) findViewById(R.id.af);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onCloseRequested();

            }
        });

        // The progress list is attached last, after all other views are bound.
        listView.setAdapter(progressAdapter);
    }

    protected abstract void onCloseRequested();

    /**
     * Shows a title-less dialog with a transparent background and fills its text view with a
     * formatted string. A Handler bound to the calling thread's looper then closes it after 3000
     * ms. Closing it by either path fires the dismiss listener, which may finish the screen.
     */
    protected final void showRecommendationDialog() {
        String dialogText = getString(R.string.cF, getString(R.string.d));
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.J, null);
        recommendationDialog = new Dialog(this);
        recommendationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recommendationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        recommendationDialog.setContentView(view);
        TextView dialogTextView = (TextView) recommendationDialog.findViewById(R.id.K);

        dialogTextView.setText(dialogText);
        recommendationDialog.show();

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The check avoids dismissing a dialog the user already closed.
                if (recommendationDialog.isShowing()) {
                    recommendationDialog.dismiss();
                }
            }


        };
        recommendationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                mLog.debug(getLogContext().toString(), "onDismiss@@");
                // Setting dismissed first makes the check depend only on finished and allDone; if
                // the transfer is still running, completion in updateProgress finishes later.
                dismissed = true;
                if (!finished && allDone && (dismissed || declined)) {
                    finished = true;
                    dismissed = false;
                    declined = false;
                    allDone = false;
                    onTransferDone();
                    finish();
                }
            }
        });
        // close the dialog automatically after three seconds
        handler.postDelayed(runnable, 3000L);

    }

    protected abstract void onStopRequested();

    @Override
    public final void onTransferReady() {
        super.onTransferReady();
        setProgressViewsVisible(true);

        int recommendationStatus = mPreferencesEndPoint.getInt("recommend_status", 0);
        // check if the transfer was stopped before
        boolean isStopped = mPreferencesEndPoint.getBoolean("download_app_stop");
        boolean recommendationCompleted = mPreferencesEndPoint.getBoolean("recommendation_completed");
        boolean abstractRecommendation = getResources().getBoolean(R.bool.a);
        boolean recommendationFlag = getResources().getBoolean(R.bool.I);
        if (abstractRecommendation) {

            if (!recommendationCompleted || !recommendationFlag) {
                if (recommendationLayout != null && recommendationAdapter != null
                        && recommendationAdapter.packageBundles.size() > 0) {
                    if ((((recommendationStatus == 0) || isStopped) || !recommendationFlag)) {
                        // clear the stop preference and show recommendation UI
                        mPreferencesEndPoint.putBoolean("download_app_stop", false);
                        // Show recommendation UI
                        recommendationLayout.setVisibility(View.VISIBLE);
                        recommendationShown = true;
                    }
                }
            }

        }
    }

    /**
     * Disables the action button first, so repeated presses cannot start a second stop. It cancels
     * the OTG transfer when OTG mode is active, then stops the transfer and persists the stop
     * marker. On the UI thread it then sends update code 13, reports result 205 and finishes.
     */
    public final void stopTransfer2() {
        actionButton.setEnabled(false);
        if(isOtgModeActive()) {
            OTGManager.initialize(getApplicationContext(), mLog, null).cancelTransfer();
        }
        stopTransfer();
        stopRequested = true;
        mPreferencesEndPoint.putBoolean("download_app_stop", stopRequested);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MctUpdateBroadcast.send(getApplicationContext(), 13);
                finishWithResult(205);
                finish();
            }
        });
    }

    /**
     * stopTransfer2 calls this with 205 right before finish().
     */
    protected abstract void finishWithResult(int result);

    /**
     * true shows pauseView, hides progressView and enables the action button and stop control;
     * false does the reverse.
     */
    private void setProgressViewsVisible(final boolean value) {
        progressView.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
        pauseView.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        actionButton.setEnabled(value);
        setStopEnabled(value);
    }

    protected abstract void setStopEnabled(final boolean value);

    /**
     * Builds one row per non-excluded category and folds all message categories into a single
     * "messages.sync" row. It sorts the rows by the configured order, drops some rows, and
     * snapshots them into an array for the UI runnable. That runnable updates the list, free-space
     * text, ETA, status, bar and broadcasts. On completion it runs the shared finish logic
     * instead.
     */
    @Override
    protected final void updateProgress(final AllTransferableCategories transferableCategories, final long estimatedTime, final TransferableCategory category,
            final long totalTransferred, final long totalSize) {
        List<ItemCategory> itemCategories = new ArrayList<ItemCategory>();
        // all message categories are merged into a single "messages.sync" entry
        ItemCategory messagesCategory = new ItemCategory(null, 0, 0, 0, 0L, 0L);
        int messagesIndex = -1;
        for (int index = 0; index < transferableCategories.size(); index++) {
            TransferableCategory current = transferableCategories.get(index);
            if (!MobileContentTransferUtils.isExcludedCategory(current.getName())) {
                if (isMessageCategory(current.getName())) {
                    // Counts and bytes accumulate across message categories, with completed bytes
                    // as size minus remaining. For example, sizes 100 and 50 with remaining 40 and
                    // 0 give total 150 and completed 60 + 50 = 110.
                    messagesCategory = new ItemCategory("messages.sync",
                            current.getCount() + messagesCategory.getTotalFiles(),
                            current.getTransferredFiles() + messagesCategory.getCompletedFiles(), 0,
                            current.getSizeInBytes() + messagesCategory.getTotalBytes(),
                            current.getSizeInBytes() - current.getRemaining() + messagesCategory.getCompletedBytes());
                    // The first merged row is appended; later ones replace that row in place by
                    // matching its name, so one row holds the running totals.
                    if (messagesIndex == -1) {
                        itemCategories.add(messagesCategory);
                        messagesIndex = index;
                    } else {
                        for (int position = 0; position < itemCategories.size(); position++) {
                            ItemCategory existing = itemCategories.get(position);
                            if (existing != null && existing.getName().equals("messages.sync")) {
                                itemCategories.set(position, messagesCategory);
                            }
                        }
                    }
                } else {
                    itemCategories.add(new ItemCategory(current.getName(), current.getCount(),
                            current.getTransferredFiles(), 0, current.getSizeInBytes(),
                            current.getSizeInBytes() - current.getRemaining()));
                }
            }
        }
        // Names missing from categoryOrder get index -1 and sort ahead of listed ones.
        Collections.sort(itemCategories, new ItemCategorySortComparator());
        // When these two string resources are equal ignoring case, the settings.sync row is
        // dropped.
        if (getString(R.string.j).equalsIgnoreCase(getString(R.string.bQ))) {
            for (int index = 0; index < itemCategories.size(); index++) {
                if (itemCategories.get(index).getName().equalsIgnoreCase("settings.sync")) {
                    itemCategories.remove(index);
                }
            }
        }
        for (int index = 0; index < itemCategories.size(); index++) {
            // The contacts.sync.nonTransferrable row is never shown.
            if (itemCategories.get(index).getName().equalsIgnoreCase("contacts.sync.nonTransferrable")) {
                itemCategories.remove(index);
            }
        }
        // A fixed array is captured so the UI runnable does not read the list later.
        final ItemCategory[] items = itemCategories.toArray(new ItemCategory[itemCategories.size()]);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressAdapter.setItems(items);
                int totalSizeInt;
                int totalTransferredInt;
                // Shows free space minus the bytes still to arrive, floored at zero. For example,
                // space 5000, totalSize 3000 and totalTransferred 1000 give 5000 - 2000 = 3000.
                if(getResources().getBoolean(R.bool.q)) {
                    String path = mMobileContentTransferUtils.getStorageDirectory().getAbsolutePath();
                    String headingText = getString(R.string.aT);
                    if (!TextUtils.isEmpty(path)) {
                        long space = mMobileContentTransferUtils.getAvailableSpace(mFileFactory.createFile(path));
                        long transfered =  totalSize-totalTransferred;
                        transfered = space - transfered;
                        if(transfered<= 0){
                            transfered = 0;
                        }
                        String availableText = MobileContentTransferUtils.formatSize(transfered);
                        sizeTextView.setText(Html.fromHtml(headingText + "  " + "<b>" + availableText + "</b>"));
                    }
                }
                if (!transferableCategories.isComplete()) {
                    // The in-progress views change only once both totals are positive; before
                    // that, the runnable only refreshes the rows and the space text.
                    if (totalTransferred > 0 && totalSize > 0) {
                        totalSizeInt = (int) totalSize;
                        totalTransferredInt = (int) totalTransferred;
                        // ProgressBar takes ints, so totals above Integer.MAX_VALUE are both
                        // divided by 1024 to keep their ratio; for example, 3,000,000,000 becomes
                        // 2,929,687.
                        if(totalSize > Integer.MAX_VALUE) {
                            totalSizeInt = (int)(totalSize / 1024);
                            totalTransferredInt = (int)(totalTransferred / 1024);
                        }
                        if (isReady) {
                            // lastPing is recomputed from the wire statistics while it is at most
                            // 1000 and is floored at 1000 ms for a positive size.
                            if(lastPing<= 1000) {
                                lastPing = wireStatistic.calculateMilliseconds(totalSize);
                                if(totalSize > 0 && lastPing < 1000) {
                                    lastPing = 1000;
                                }
                            }
                            if (totalSize > totalTransferred) {
                                // The ETA is lastPing times the fraction left. For example,
                                // lastPing 60000, total 1000 and transferred 250 give 0.75, so est
                                // is 45000 ms.
                                float remaining = ((float) (totalSize -totalTransferred) / (float) totalSize);
                                final long est = (long) (lastPing * remaining);
                                mLog.debug(tag, "total=%d, transf=%d, rem=%f, IE=%d, est=%d", totalSize, totalTransferred, remaining, lastPing, est);
                                if (est >= 1000) { // estimates under one second are not shown
                                    int percentActual = (int) (remaining * 100F);
                                    String numbers = "";
                                    if(getResources().getBoolean(R.bool.s)) {
                                         // When this resource is on, the current category's
                                         // done/total file counts follow the ETA.
                                         numbers = String.format("%d/%d ", category.getTransferredFiles(), category.getCount());
                                    }
                                    String eta = String.format("%s %s %s", MobileContentTransferUtils.formatDuration(est),
                                            etaSuffix,numbers);
                                    // The ETA is shown only while the current category has items;
                                    // otherwise the previous text remains.
                                    if(category.getCount() > 0) {
                                        etaTextView.setText(eta);
                                        mLog.debug(tag, "was displayed eta=%d, formatted=%s", est, eta);
                                    }
                                }
                            }
                        } else if(estimatedTime >= 1000){ // estimates under one second are not shown
                            String numbers = "";
                            if(getResources().getBoolean(R.bool.s)) {
                                numbers = String.format("%d/%d ", category.getTransferredFiles(), category.getCount());
                            }
                            String eta = String.format("%s %s %s", MobileContentTransferUtils.formatDuration(estimatedTime), etaSuffix,numbers);
                            if(category.getCount() > 0) {
                                etaTextView.setText(eta);
                                mLog.debug(tag, "was displayed eta=%d, formatted=%s", estimatedTime, eta);
                            }
                        }
                        final String categoryTitle = getCategoryTitle(category.getName(), false);
                        // Entry 0 of the subclass messages is a format taking the category title.
                        CharSequence progressMessage = getString(getProgressMessages()[0], categoryTitle);
                        if (!MobileContentTransferUtils.isExcludedCategory(category.getName())) {
                            statusTextView.setText(progressMessage + getString(R.string.dE));
                            // The bar's max and progress are set only when positive, so zero
                            // values leave the previous bar state.
                            if (totalSizeInt > 0) {
                                progressBar.setMax(totalSizeInt);
                            }
                            if (totalTransferredInt > 0) {
                                progressBar.setProgress(totalTransferredInt);
                            }
                        }
                        // Transferred bytes are clamped to zero when remaining is at least the
                        // size.
                        long transferred =
                                category.getSizeInBytes() > category.getRemaining() ? category.getSizeInBytes()
                                        - category.getRemaining() : 0;
                        final ItemCategory itemCategory =
                                new ItemCategory(category.getName(), category.getCount(),
                                        category.getTransferredFiles(), 0, category.getSizeInBytes(),
                                        transferred);
                        // Carries only the current category; its total and transferred sizes and
                        // elapsed time report 0.
                        RestoreDetails restoreDetails = new RestoreDetails() {

                            long total = 0;

                            HashMap<String, ItemCategory> categoryProgressMap = new HashMap<String, ItemCategory>();
                            @Override
                            public final long getTotalSize() {
                                return total;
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
                            public final void putCategory(final String category, final ItemCategory itemCategory) {
                                categoryProgressMap.put(category, itemCategory);
                            }

                            @Override
                            public final ItemCategory[] getCategories() {
                                ItemCategory[] result = new ItemCategory[categoryProgressMap.size()];
                                Iterator<Map.Entry<String, ItemCategory>> i = categoryProgressMap.entrySet().iterator();
                                int index = 0;
                                while (i.hasNext()){
                                    result[index] = i.next().getValue();
                                    index++;
                                }
                                return result;
                            }

                            @Override
                            public final ItemCategory getCategory(final String category) {
                                return categoryProgressMap.get(category);
                            }

                        };
                        restoreDetails.putCategory(itemCategory.getName(), itemCategory);
                        // Each in-progress update sends code 11 with this category's details and
                        // name.
                        MctUpdateBroadcast.send(getApplicationContext(), 11, restoreDetails, category.getName(), "Transfer In Progress");
                    }
                } else {
                    // Completion hides the progress controls, fills the bar with max 1 and
                    // progress 1, shows message entry 1, sends code 12 and sets allDone.
                    setProgressViewsVisible(false);
                    allDone = true;
                    progressBar.setMax(1);
                    progressBar.setProgress(progressBar.getMax());
                    statusTextView.setText(getProgressMessages()[1]);
                    mLog.debug(getLogContext().toString(), "UpdateProgress@@");
                    MctUpdateBroadcast.send(getApplicationContext(), 12);
                    // If the panel was shown, finishing waits until Yes's dialog is dismissed or
                    // No is pressed; otherwise the screen finishes right away.
                    if(recommendationShown){
                        mLog.debug(getLogContext().toString(), "UpdateProgress@@ ");
                        mLog.debug(getLogContext().toString(), "UpdateProgress@@ ");
                        if (!finished && allDone && (dismissed || declined)) {
                            finished = true;
                            dismissed = false;
                            declined = false;
                            allDone = false;
                            onTransferDone();
                            finish();
                        }
                    }
                    else {
                        if(!finished) {
                            finished = true;
                            onTransferDone();
                            finish();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs at most once, just before finish(), guarded by finished.
     */
    protected abstract void onTransferDone();

    // orders categories by their position in the configured category list
    class ItemCategorySortComparator implements Comparator {

        private ItemCategorySortComparator() {
            super();

        }

        @Override
        public int compare(final Object lhs, final Object rhs) {
            int result;
            ItemCategory first = (ItemCategory) lhs;
            ItemCategory second = (ItemCategory) rhs;
            result =
                    categoryOrder.indexOf(first.getName()) - categoryOrder.indexOf(second.getName());
            return result;
        }

    }

    /**
     * Entry 0 is the in-progress format with the category title; entry 1 is the completion text.
     */
    protected abstract int[] getProgressMessages();

}
