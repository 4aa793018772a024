/*
 * Shows a feedback survey: a list of reasons with checkboxes and a comment box capped at 250
 * characters. On submit it fills the Feedback record of a data collection and uploads it on a
 * background task. onCreateView picks the layout and reason list by feedbackType: 3 gets shuffled,
 * numbered items and its own row layout, while 0 and 1 get fixed arrays. SelectionAdapter writes
 * check state into Item objects and into its answered and otherSelected flags, which
 * afterTextChanged and the type-3 row listener read to enable Submit. The instance is retained, so
 * an upload that is still running survives reattachment: onDetach dismisses the progress dialog
 * and onAttach shows it again.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.dc.DCHelper;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Feedback;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.storage.preferences.PreferencesEndPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Acts as the TextWatcher of the comment box and the click listener of the Submit and Cancel
 * buttons, so all text and button events go through afterTextChanged and onClick.
 */
public class InAppFeedbackCommentsFragment extends AbstractBaseFragment implements TextWatcher, OnClickListener {

    /**
     * Supplies the general and content data collections that onClick fills and uploads.
     */
    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;

    /**
     * Written only on Cancel, where feedback_status is reset to 0.
     */
    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    protected InstrumentationManager mInstrumentationManager;

    public static String TAG = "InAppFeedbackComments";

    /**
     * Selects the layout, reason array, data collection and answer numbering. Values 0 and 1 use
     * the standard layout and 3 the shuffled one. Any other value leaves the list without an
     * adapter, and makes the submit task log an error and upload nothing.
     */
    protected int feedbackType = 0;

    /**
     * Null until onCreateView builds it for feedback type 0, 1 or 3.
     */
    SelectionAdapter adapter;
    /**
     * Last checkbox the user toggled in a type-3 row.
     */
    InsertCheckbox selectedCheckbox;

    BackAwareEditText commentEditText;
    private TextView charCountView;
    /**
     * Assigned only in the type-3 branch; for other types it stays null, so neither
     * afterTextChanged nor the adapter touches the Submit button's enabled state.
     */
    Button submitButton;
    LinearLayout commentLayout;
    LinearLayout bottomLayout;

    /**
     * Set in onCreate; the submit task reports the seconds elapsed since then as
     * survey_app_exit_time.
     */
    long startTime = 0;

    @Inject
    protected UncaughtExceptionHelper mUncaughtExceptionHelper;
    /**
     * Scratch slot that getView fills with the current row's ViewHolder on each call. It is shared
     * by all rows and only meaningful within one getView call.
     */
    ViewHolder holder = null;

    /**
     * Position of the last toggled type-3 row; -1 until the user toggles one.
     */
    int selectedPosition = -1;

    /**
     * Null whenever no dialog is showing; showProgress creates a new one and hideProgress clears
     * it.
     */
    private ProgressDialog progressDialog;

    /**
     * Non-null from a Submit click until onPostExecute, which lets onAttach tell that an upload is
     * still running.
     */
    AsyncTask<Void, Void, Void> feedbackTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes preserves feedbackTask and startTime,
        // so a running upload is not lost when the activity is recreated.
        setRetainInstance(true);
        startTime = System.currentTimeMillis();

        Bundle extras = getArguments();
        if (extras != null) {
            // Without arguments, or without this key, the type stays 0.
            feedbackType = extras.getInt("feedback_type", feedbackType);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The old dialog was dismissed in onDetach along with the departing activity, so a
        // still-running task gets a fresh dialog on the new activity.
        if (feedbackTask != null && !feedbackTask.isFinished()) {
            showProgress();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog belongs to the activity being left; onAttach creates a new one if the task is
        // still running.
        hideProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        // With no container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        if (feedbackType == 3) {

            rootView = inflater.inflate(R.layout.P, null);
            ListView listView = (ListView) rootView.findViewById(R.id.al);
            String[] reasonsArray = getResources().getStringArray(R.array.g);

            if (reasonsArray != null) {

                List<Item> items = new ArrayList<Item>();

                for (int index = 0; index < reasonsArray.length; index++) {
                    // Items are numbered 1 to n in array order before shuffling, so each keeps its
                    // original number. With three reasons, numbers 1, 2, 3 may be displayed as 2,
                    // 3, 1, yet answers still report each reason's own number.
                    items.add(new Item(index + 1, reasonsArray[index]));
                }

                // Randomizes the display order only; the numbers assigned above stay attached to
                // their reasons.
                Collections.shuffle(items);

                adapter = new SelectionAdapter(this, getActivity(), items);
                // Assign adapter to the list
                listView.setAdapter(adapter);
            }

            charCountView = (TextView) rootView.findViewById(R.id.ad);
            // The counter starts at the full 250 characters remaining.
            charCountView.setText(getString(R.string.af, 250));

            commentEditText = (BackAwareEditText) rootView.findViewById(R.id.z);
            // The length filter caps input at 250, so the remaining count computed in
            // afterTextChanged does not drop below 0.
            commentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(250) });

            commentEditText.addTextChangedListener(this);
            submitButton = (Button) rootView.findViewById(R.id.o);
            // Submit stays disabled until a row is checked.
            submitButton.setEnabled(false);
            submitButton.setOnClickListener(this);
            commentLayout = (LinearLayout) rootView.findViewById(R.id.y);
            bottomLayout = (LinearLayout) rootView.findViewById(R.id.A);

            // On back press, puts the comment block above the bottom block and gives the bottom
            // block the fixed height from getDefaultHeight.
            commentEditText.setBackPressedListener(new BackAwareEditText$BackPressedListener() {
                @Override
                public final void onBackPressed() {
                    // Copying the current params keeps only width and height. The new params start
                    // with no rules, so only the rules added below apply.
                    RelativeLayout.LayoutParams centerLayoutParams = new RelativeLayout.LayoutParams(
                            commentLayout.getLayoutParams());
                    RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, getDefaultHeight(110));
                    // An anchor of 0 clears the BELOW rule rather than pointing it at a view.
                    centerLayoutParams.addRule(RelativeLayout.BELOW, 0);
                    centerLayoutParams.addRule(RelativeLayout.ABOVE, R.id.A);

                    commentLayout.setLayoutParams(centerLayoutParams);
                    bottomLayoutParams.addRule(RelativeLayout.BELOW, 0);
                    bottomLayoutParams.addRule(RelativeLayout.ABOVE, R.id.k);

                    bottomLayout.setLayoutParams(bottomLayoutParams);
                }

            });

            // On touch-up, moves the comment block below R.id.ab and lets the bottom block fill
            // the space below it.
            commentEditText.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        RelativeLayout.LayoutParams centerLayoutParams = new RelativeLayout.LayoutParams(
                                commentLayout.getLayoutParams());
                        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        centerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ab);
                        centerLayoutParams.addRule(RelativeLayout.ABOVE, 0);

                        commentLayout.setLayoutParams(centerLayoutParams);
                        bottomLayoutParams.addRule(RelativeLayout.BELOW, R.id.y);
                        bottomLayoutParams.addRule(RelativeLayout.ABOVE, R.id.k);

                        bottomLayout.setLayoutParams(bottomLayoutParams);
                    }

                    // Returning false leaves the touch to the EditText's own handling, so focus
                    // and cursor placement still work.
                    return false;
                }
            });

        } else {
            // These types keep the array's order and use Item(text), so their answers are numbered
            // by list index instead of stored position.
            rootView = inflater.inflate(R.layout.z, null);
            ListView listView = (ListView) rootView.findViewById(R.id.al);
            String[] reasonsArray = null;

            // Type 0 and type 1 read different arrays; any other type leaves the array null and
            // builds no adapter.
            if (feedbackType == 0) {
                reasonsArray = getResources().getStringArray(R.array.f);
            } else if (feedbackType == 1) {
                reasonsArray = getResources().getStringArray(R.array.e);
            }

            if (reasonsArray != null) {

                List<Item> items = new ArrayList<Item>();
                for (int index = 0; index < reasonsArray.length; index++) {

                    items.add(new Item(reasonsArray[index]));
                }
                adapter = new SelectionAdapter(this, getActivity(), items);
                // Assign adapter to the list
                listView.setAdapter(adapter);
            }

            charCountView = (TextView) rootView.findViewById(R.id.ad);
            charCountView.setText(getString(R.string.af, 250));

            commentEditText = (BackAwareEditText) rootView.findViewById(R.id.z);
            commentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(250) });

            commentEditText.addTextChangedListener(this);
            // Only this layout has a Cancel button.
            Button cancelButton = (Button) rootView.findViewById(R.id.i);
            cancelButton.setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.o)).setOnClickListener(this);

            commentLayout = (LinearLayout) rootView.findViewById(R.id.y);
            bottomLayout = (LinearLayout) rootView.findViewById(R.id.A);

            // Same layout switching as the type-3 back-press handler.
            commentEditText.setBackPressedListener(new BackAwareEditText$BackPressedListener() {
                @Override
                public void onBackPressed() {
                    RelativeLayout.LayoutParams centerLayoutParams = new RelativeLayout.LayoutParams(
                            commentLayout.getLayoutParams());
                    RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, getDefaultHeight(110));
                    centerLayoutParams.addRule(RelativeLayout.BELOW, 0);
                    centerLayoutParams.addRule(RelativeLayout.ABOVE, R.id.A);

                    commentLayout.setLayoutParams(centerLayoutParams);
                    bottomLayoutParams.addRule(RelativeLayout.BELOW, 0);
                    bottomLayoutParams.addRule(RelativeLayout.ABOVE, R.id.k);

                    bottomLayout.setLayoutParams(bottomLayoutParams);
                }

            });

            // Same touch-up layout switching as in the type-3 branch, again returning false so the
            // EditText still handles the touch.
            commentEditText.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        RelativeLayout.LayoutParams centerLayoutParams = new RelativeLayout.LayoutParams(
                                commentLayout.getLayoutParams());
                        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        centerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ab);
                        centerLayoutParams.addRule(RelativeLayout.ABOVE, 0);

                        commentLayout.setLayoutParams(centerLayoutParams);
                        bottomLayoutParams.addRule(RelativeLayout.BELOW, R.id.y);
                        bottomLayoutParams.addRule(RelativeLayout.ABOVE, R.id.k);

                        bottomLayout.setLayoutParams(bottomLayoutParams);
                    }

                    return false;
                }
            });
        }
        return rootView;
    }

    /**
     * Restores the default position of the comment block when the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Applies the same rules as the touch-up handler.
        RelativeLayout.LayoutParams centerLayoutParams = new RelativeLayout.LayoutParams(commentLayout.getLayoutParams());
        RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        centerLayoutParams.addRule(RelativeLayout.BELOW, R.id.ab);
        centerLayoutParams.addRule(RelativeLayout.ABOVE, 0);

        commentLayout.setLayoutParams(centerLayoutParams);
        bottomLayoutParams.addRule(RelativeLayout.BELOW, R.id.y);
        bottomLayoutParams.addRule(RelativeLayout.ABOVE, R.id.k);

        bottomLayout.setLayoutParams(bottomLayoutParams);
    }

    // Height of the bottom block in pixels; the argument is not used.
    public final int getDefaultHeight(int value) {
        // Scales 110 by the horizontal dpi over the 160 baseline. For example, an xdpi of 320
        // gives 320 / 160 × 110 = 220 pixels.
        return Math.round(
                getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 110.0F);
    }

    @Override
    public void onClick(View view) {
        // Ignore clicks once the fragment is no longer attached to an activity.
        if (getActivity() == null) {
            return;
        }

        // Cancel records the action only when the collection and its pages exist, then closes the
        // screen and resets feedback_status.
        if (view.getId() == R.id.i) {
            mLog.debug(TAG, "onClick called adding data collection for feedback cancel here");
            if (mDataCollectionWrapper != null && mDataCollectionWrapper.getDataCollection() != null
                    && mDataCollectionWrapper.getDataCollection().getPages() != null) {
                mDataCollectionWrapper.getDataCollection().getPages().addAction("MCT_FeedbackPage", "Cancel");
            }
            closeFeedback();
            mPreferencesEndPoint.putInt("feedback_status", 0);
        } else if (view.getId() == R.id.o) {
            // The application context stays valid in the background even if the activity is
            // replaced during the upload.
            final Context context = getActivity().getApplicationContext();
            feedbackTask = new AsyncTask<Void, Void, Void>(
                    mLog) {

                @Override
                protected Void doInBackground(final Void[] args) {

                    final DataCollection dataCollection;
                    // Type 0 marks the result Complete and type 3 marks it Cancel, both on the
                    // general collection. Type 1 uses the content collection and sets no result.
                    if (feedbackType == 0) {
                        dataCollection = mDataCollectionWrapper.getDataCollection();
                        dataCollection.getFeedback().setResult("Complete");
                    } else if (feedbackType == 1) {
                        dataCollection = mDataCollectionWrapper.getContentDataCollection();
                    } else if (feedbackType == 3) {
                        dataCollection = mDataCollectionWrapper.getDataCollection();
                        dataCollection.getFeedback().setResult("Cancel");
                    } else {
                        mLog.error(TAG, "Unknown feedback type: %d", feedbackType);
                        return null;
                    }
                    final Feedback feedback = dataCollection.getFeedback();

                    try {
                        // If the package lookup fails, the failure is logged and the version is
                        // left unset.
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                                context.getPackageName(), 0);
                        feedback.setAppVersion(pInfo.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        mLog.debug(TAG, "Cannot retrieve version", e, new Object[0]);
                    }

                    String tmpSessionId = DataCollectorHandler.getSessionId();
                    // A missing session id becomes an empty string, which is used both in the
                    // feedback and in the merged metadata.
                    if (tmpSessionId == null) {
                        tmpSessionId = "";
                    }
                    feedback.setSessionId(tmpSessionId);

                    String appId = context.getResources().getString(R.string.bG);
                    feedback.setAppId(appId);

                    feedback.setTarget("target");

                    feedback.setSchemaVersion("1.0");

                    StringBuffer buf = new StringBuffer();
                    // Each item appends a literal 0, its number and T or F, with no padding. Type
                    // 3 items displayed as 2, 1, 3 with item 1 checked give 02F01T03F. For other
                    // types, item 10 becomes 010F.
                    for (int index = 0; index < adapter.getCount(); index++) {
                        Item item = (Item) adapter.getItem(index);
                        // show the tick/checked state as F if it is not checked, as T if it is checked
                        if (feedbackType == 3) {
                            buf.append(String.format("0%d%s", item.getPosition(), item.isChecked() ? "T" : "F"));
                        } else {
                            buf.append(String.format("0%d%s", index + 1, item.isChecked() ? "T" : "F"));
                        }
                    }
                    mLog.debug(TAG, "answers: %s", buf);
                    feedback.setAnswers(buf.toString());

                    feedback.setComment(commentEditText.getText().toString());
                    dataCollection.setAppId(appId);
                    // app exit time
                    int appExitTime = (int) (System.currentTimeMillis() - startTime) / 1000;
                    feedback.put("survey_app_exit_time", appExitTime);

                    // The merged collection's metadata gets the same session id as the feedback.
                    MergedCollection mergedCollection = new MergedCollection(dataCollection);
                    mergedCollection.getMetadata().setSessionId(tmpSessionId);

                    // Category, type and event come from string resources and are handed to
                    // DCHelper with the merged collection.
                    final String dcCategory = context.getResources().getString(R.string.bJ);
                    final String dcType = context.getResources().getString(R.string.bH);
                    final String dcEvent = context.getResources().getString(R.string.bI);

                    // upload() runs on the background thread of the task.
                    final DCHelper dcHelper = new DCHelper(context, mLog, "MCT", mergedCollection, dcCategory,
                            dcType, dcEvent);
                    // The task's background thread waits here for the upload to return, and the
                    // screen closes only after that.
                    dcHelper.upload();
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    // The dialog appears before the background work starts, and it cannot be
                    // cancelled.
                    showProgress();
                }

                @Override
                protected void onPostExecute(final Void result) {
                    // This runs even when an unknown type returned early. Clearing feedbackTask
                    // stops onAttach from showing the dialog again.
                    hideProgress();
                    feedbackTask = null;
                    closeFeedback();
                }
            };
            feedbackTask.execute();
        }
    }

    /**
     * Row listener for types 0 and 1: it copies the new check state into the item at its fixed
     * position and marks the adapter as answered.
     */
    private class CheckBoxListener implements OnCheckedChangeListener {
        private final int position;

        public CheckBoxListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // position is fixed for this listener. getView sets a new listener each time it binds
            // a row.
            Item item = adapter.items.get(position);
            adapter.answered = true;
            item.setChecked(isChecked);
            // Refreshing rebinds the visible rows; getView detaches this listener before restoring
            // check state, so the refresh does not trigger itself.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Per-row views kept as the row view's tag. checkBox is set for type 0 and 1 rows and
     * insertCheckbox for type 3 rows, never both in the same row.
     */
    static class ViewHolder {
        protected CheckBox checkBox;
        protected TextView title;
        protected InsertCheckbox insertCheckbox;
    }

    /** Overriding this method that enable/disable Submit button as per the text_input **/

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the characters left; with 40 typed, the counter shows 210.
        charCountView.setText(getString(R.string.af, 250
                - commentEditText.getText().length()));
        if (submitButton != null) {
            // Submit needs at least one toggle. When otherSelected is true it also needs a
            // non-empty comment. This check runs only for type 3, where submitButton is set.
            if (!adapter.hasAnswered() || (adapter.isOtherSelected() && commentEditText.getText().length() == 0)) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public final void showProgress() {
        // Builds a new non-cancelable spinner dialog on the current activity, so the user cannot
        // dismiss it while the upload runs.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.ah));
        progressDialog.show();
    }

    public final void hideProgress() {
        // The null check makes repeated calls harmless, since onDetach and onPostExecute can both
        // call this.
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected final void closeFeedback() {
        Activity activity;
        // Does nothing when the fragment is detached or when the activity does not implement
        // FragmentsReplaceableInterface; otherwise it passes null to replaceFragment.
        if ((activity = getActivity()) instanceof FragmentsReplaceableInterface) {
            FragmentsReplaceableInterface fragmentsReplaceable = (FragmentsReplaceableInterface) activity;
            fragmentsReplaceable.replaceFragment(null);
        }
    }

    /**
     * One reason row. position is the original 1-based number for type 3 and 0 for the other
     * types; checked is written by the row listeners.
     */
    class Item {
        private final int position;
        private final String text;
        private boolean checked;

        Item(int position, String text) {
            this.position = position;
            this.text = text;
        }

        /**
         * Position 0 is fine here because the answers for these types use the list index.
         */
        Item(String text) {
            this(0, text);
        }

        String getText() {
            return text;
        }

        boolean isChecked() {
            return checked;
        }

        void setChecked(boolean checked) {
            this.checked = checked;
        }

        int getPosition() {
            return position;
        }
    }

    /**
     * Static adapter that reaches the fragment through an explicit reference. answered becomes
     * true on any toggle, including unchecking, and nothing resets it. otherSelected is set by the
     * type-3 listener.
     */
    static class SelectionAdapter extends BaseAdapter {
        private boolean loaded = false;
        final List<Item> items;
        private final LayoutInflater inflater;
        boolean otherSelected = false;
        boolean answered = false;
        final InAppFeedbackCommentsFragment fragment;

        public SelectionAdapter(InAppFeedbackCommentsFragment fragment, Context context, List<Item> list) {
            super();
            this.fragment = fragment;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {

            // Cleared on every call, so a holder from a previous row is not reused by mistake.
            fragment.holder = null;

            // Inflates when there is no recycled view or the recycled view carries no holder tag.
            if (view == null || view.getTag() == null) {

                fragment.holder = new ViewHolder();

                if (fragment.feedbackType == 3) {
                    view = inflater.inflate(R.layout.y, null, false);
                    fragment.holder.title = (TextView) view.findViewById(R.id.ak);
                    fragment.holder.insertCheckbox = (InsertCheckbox) view.findViewById(R.id.u);
                    // Disables Submit whenever a new type-3 row view is inflated, not only the
                    // first one; the row listener enables it again on the next qualifying check.
                    fragment.submitButton.setEnabled(false);
                    view.setTag(fragment.holder);

                    // Created once per inflated view. It reads the row from the checkbox tag, so
                    // it still maps correctly after the view is recycled for another row.
                    fragment.holder.insertCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The row's position is the tag getView sets on each bind; a null tag
                            // means getView is restoring the checked state.
                            if (buttonView.getTag() == null) {
                                return;
                            }
                            final int position = (Integer) buttonView.getTag();
                            Item element = (Item) getItem(position);
                            fragment.selectedPosition = position;
                            fragment.selectedCheckbox = (InsertCheckbox) buttonView;
                            element.setChecked(buttonView.isChecked());
                            answered = true;
                            // Items whose text does not match the R.string.i resource
                            // (case-insensitive) clear otherSelected and enable Submit when
                            // checked; unchecking them does not disable it. Checking the matching
                            // item sets otherSelected and enables Submit only if a comment exists.
                            if (!fragment.getString(R.string.i).equalsIgnoreCase(element.getText())) {
                                otherSelected = false;
                                if (element.isChecked()) {
                                    fragment.submitButton.setEnabled(true);
                                }
                            } else {
                                if (element.isChecked()) {
                                    if (fragment.commentEditText.getText().length() == 0) {
                                        fragment.submitButton.setEnabled(false);
                                    } else {
                                        fragment.submitButton.setEnabled(true);
                                    }
                                    otherSelected = true;
                                }
                            }

                        }
                    });
                } else {
                    view = inflater.inflate(R.layout.B, null, false);
                    fragment.holder.title = (TextView) view.findViewById(R.id.ak);
                    fragment.holder.checkBox = (CheckBox) view.findViewById(R.id.u);
                    view.setTag(fragment.holder);
                    // This listener is replaced with a fresh one for the same position during
                    // binding below.
                    fragment.holder.checkBox.setOnCheckedChangeListener(fragment.new CheckBoxListener(i));
                }
            } else {
                // A recycled view reuses its holder from the tag.
                fragment.holder = (ViewHolder) view.getTag();
            }

            Item element = (Item) getItem(i);

            if (fragment.feedbackType == 3) {
                TextView title = (TextView) view.findViewById(R.id.ak);
                title.setText(items.get(i).getText());
                // Clearing the tag first makes the listener ignore the programmatic setChecked.
                // Setting the new index afterwards maps user taps to this row. For example, a view
                // recycled from row 2 to row 5 ends up tagged 5.
                fragment.holder.insertCheckbox.setTag(null);
                fragment.holder.insertCheckbox.setChecked(element.isChecked());
                fragment.holder.insertCheckbox.setTag(i);
            } else {
                fragment.holder.title.setText(element.getText());
                // Detaching the listener first stops the state restore from marking answered and
                // calling notifyDataSetChanged, which would rebind the rows again.
                fragment.holder.checkBox.setOnCheckedChangeListener(null);
                fragment.holder.checkBox.setChecked(element.isChecked());
                fragment.holder.checkBox.setOnCheckedChangeListener(fragment.new CheckBoxListener(i));
            }
            return view;
        }

        /**
         * Read by afterTextChanged to require a comment when the matching item is selected.
         */
        public boolean isOtherSelected() {
            return otherSelected;
        }

        /**
         * Read by afterTextChanged; it becomes true after the first toggle of any row.
         */
        public boolean hasAnswered() {
            return answered;
        }

    }
}
