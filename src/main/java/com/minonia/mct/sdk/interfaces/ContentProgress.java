package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Progress of a content scan (inventory extraction) or of a settings extract/restore, overall and
 * per category.
 */
public interface ContentProgress {

    void onProgress(ProgressInfo progressInfo);

    void onError(Exception e);

    void onComplete();

    void onCategoryProgress(String category, ProgressInfo progressInfo);

    void onCategoryError(String category, Exception e);

    void onCategoryComplete(String category, long count);

    /**
     * The scan stopped before completing (cancelled or aborted).
     */
    void onEnd();
}
