package com.minonia.mct.sdk.interfaces;

import com.minonia.mct.sdk.transfer.ProgressInfo;

/**
 * Progress of a restore on the target, category by category.
 */
public interface TransferProgress {

    void onStart();

    void onCategoryStart(String category);

    void onProgress(String category, ProgressInfo progressInfo);

    void onCategoryEnd(String category);

    void onError(Exception e);

    void onCategoryError(String category, Exception e);

    void onEnd();
}
