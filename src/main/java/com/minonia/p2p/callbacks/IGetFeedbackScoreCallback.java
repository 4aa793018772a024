package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.FeedbackScore;

/**
 * Told the source's feedback score.
 */
public interface IGetFeedbackScoreCallback extends ICallback {

    void success(FeedbackScore score);
}
