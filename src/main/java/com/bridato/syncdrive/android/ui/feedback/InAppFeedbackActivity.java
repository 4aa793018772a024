/*
 * Hosts the in-app feedback flow as one activity that swaps fragments in container X. The
 * feedback_type intent extra (0, 1 or 3) sets the orientation, the action bar custom view and, in
 * startNextActivity, the screen that follows. The name extra picks the fragment: the comments
 * fragment when it matches that fragment's TAG, the question fragment otherwise. replaceFragment
 * moves to the fragment named by new extras, and null extras end the flow. When the
 * feedback_status preference is 1, onResume skips straight to the next screen; the back key resets
 * it to 0 before leaving.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentRestoreEndActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.storage.preferences.PreferencesEndPoint;

import javax.inject.Inject;

public class InAppFeedbackActivity extends BaseActivity implements Constants,
        FragmentsReplaceableInterface {

    private static String TAG = InAppFeedbackActivity.class.getSimpleName();

    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;

    protected Fragment fragment;

    protected int feedbackType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra defaults to 0, and type 0 also locks portrait orientation.
        feedbackType = getIntent().getIntExtra("feedback_type",
                0);

        if (feedbackType == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.b);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            if (feedbackType == 3) {
                getSupportActionBar().setCustomView(R.layout.H);
            } else {
                getSupportActionBar().setCustomView(R.layout.F);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Fragments are only set up when the layout has container X. On a fresh start a fragment
        // is created and tagged with the name extra. After recreation the fragment manager has
        // already restored it, so it is only looked up by that tag to keep the fragment field in
        // step.
        if (findViewById(R.id.X) != null) {

            if (savedInstanceState == null) {

                fragment = createFragment(getIntent().getExtras());
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.X, fragment, getIntent().getStringExtra("name"))
                        .commit();
            } else {
                Bundle mExtras = getIntent().getExtras();
                if (mExtras != null) {
                    String title = mExtras.getString("name");
                    fragment = getSupportFragmentManager()
                            .findFragmentByTag(title);
                }

            }
        }

    }

    /**
     * Every application state counts as running for this activity.
     */
    @Override
    protected final boolean isRunningState(final ApplicationState state) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With status 1 the feedback page is skipped: the next screen starts and this one
        // finishes. Any other value records a page view under MCT_FeedbackPage.
        if (mPreferencesEndPoint.getInt("feedback_status", 0) == 1) {
            startNextActivity();
            finish();
        } else {
            mLog.debug(TAG, "onResume called adding data collection here");
            String contextVal = "MCT_FeedbackPage";
            mDataCollectionWrapper.getDataCollection().getPages().pageShown(contextVal);
        }
    }

    /**
     * Back resets feedback_status to 0, so a later InAppFeedbackAsyncTask treats feedback as not
     * yet given. It then leaves the same way as the end of the flow.
     */
    @Override
    public void onBackPressed() {
        mPreferencesEndPoint.putInt("feedback_status", 0);
        startNextActivity();
        finish();
    }

    /**
     * Type 1 opens the content restore end screen. Type 0 opens the client exit screen on a
     * cleared task. Type 3 opens the stopped summary on a cleared task, but only when boolean
     * resource t is set. In every other case no activity starts, and callers still finish.
     */
    private void startNextActivity() {
        if (feedbackType == 1) {
            startActivity(new Intent(getApplicationContext(), ContentRestoreEndActivity.class));
        } else if (feedbackType == 0) {
            Intent intent = new Intent(getApplicationContext(), ClientExitActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (feedbackType == 3
                && getResources().getBoolean(R.bool.t)) {
            Intent intent = new Intent(this, ClientTransferStoppedSummaryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * The extras are stored in the intent first so that, after recreation, onCreate finds the
     * current fragment by its name. Null extras end the flow instead of replacing anything.
     */
    @Override
    public final void replaceFragment(Bundle extras) {

        getIntent().replaceExtras(extras);
        if (extras == null) {
            startNextActivity();
            finish();
        } else {
            // The new fragment goes on the back stack with custom animations. The previous one is
            // then detached in a separate transaction, and the field is updated so it refers to
            // the fragment just shown.
            Fragment newFragment = createFragment(extras);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.a, R.anim.b);
            transaction.replace(R.id.X, newFragment,
                    extras.getString("name"));
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();

            if (null != fragment) {
                FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                ft1.detach(fragment);
                ft1.commit();
            }
            fragment = newFragment;
        }

    }

    /**
     * Only an exact TAG match gives the comments fragment, which gets feedbackType as an argument.
     * Null extras, a missing name or any other name give a new question fragment. For example,
     * name equal to InAppFeedbackCommentsFragment.TAG with type 3 gives a comments fragment whose
     * feedback_type argument is 3.
     */
    private Fragment createFragment(Bundle extras) {
        Fragment fragment = null;
        if (extras != null) {
            String title = extras.getString("name");

            if (InAppFeedbackCommentsFragment.TAG.equals(title)) {
                fragment = new InAppFeedbackCommentsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("feedback_type", feedbackType);
                fragment.setArguments(bundle);
            }
        }

        return fragment != null ? fragment : new InAppFeedbackQuestionFragment();
    }
}
