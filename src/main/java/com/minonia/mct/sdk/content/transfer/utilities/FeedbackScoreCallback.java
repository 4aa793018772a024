/*
 * Receives the source's answer to the feedback-score request. On success the score goes to the Mct
 * singleton and the service's feedbackPending flag is raised. On an error or a refusal only a
 * debug line is written.
 */
package com.minonia.mct.sdk.content.transfer.utilities;

import com.minonia.mct.sdk.Mct;
import com.minonia.p2p.callbacks.IGetFeedbackScoreCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.FeedbackScore;

/**
 * Keeps the feedback score the source sent and marks it pending for the screens.
 */
class FeedbackScoreCallback
implements IGetFeedbackScoreCallback
{
    final ServiceStub owner;

    FeedbackScoreCallback( final ServiceStub client ) { owner = client; }

    @Override
    public void success( FeedbackScore score ) {

        // The score is stored first and the flag raised second, so the pending flag goes up only
        // after Mct holds the score.
        Mct.getInstance().setFeedbackScore( score );
        owner.owner.feedbackPending = true;
    }

    @Override
    public void error( P2PException result ) {
        Logging.debug( ServiceWrapper.LOGTAG, "getFeedbackScore failed: " + result );
    }

    @Override
    public void unauthorized() {
        Logging.debug( ServiceWrapper.LOGTAG, "getFeedbackScore unauthorized" );
    }
}
