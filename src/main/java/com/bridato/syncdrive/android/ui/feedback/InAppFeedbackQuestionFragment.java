/*
 * Records the user's answer on the feedback page and tells the hosting activity what comes next.
 * The host must implement FragmentsReplaceableInterface. A Yes answer passes extras that name the
 * comments fragment, and a No answer passes null extras, so the host ends the screen.
 */
package com.bridato.syncdrive.android.ui.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentsReplaceableInterface;
import com.minonia.dc.DataCollectionWrapper;

import javax.inject.Inject;

/**
 * The first page of the feedback screen: asks whether the user will tell us more. Yes opens the
 * comments page, No ends the feedback screen.
 */
public class InAppFeedbackQuestionFragment extends AbstractBaseFragment implements View.OnClickListener {

    /**
     * Filled when AbstractBaseFragment.onAttach injects the fragment, so it is ready by the time
     * onClick can run.
     */
    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feedback_question, container, false);
        rootView.findViewById(R.id.feedback_yes_button).setOnClickListener(this);
        rootView.findViewById(R.id.feedback_no_button).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Any click other than the Yes button counts as No, for both the recorded action and the
        // null extras.
        final boolean tellMore = view.getId() == R.id.feedback_yes_button;
        mDataCollectionWrapper.getDataCollection().getPages().addAction("MCT_FeedbackPage",
                tellMore ? "Yes" : "No");
        Bundle extras = null;
        if (tellMore) {
            extras = new Bundle();
            extras.putString("name", InAppFeedbackCommentsFragment.TAG);
        }
        ((FragmentsReplaceableInterface) getActivity()).replaceFragment(extras);
    }
}
