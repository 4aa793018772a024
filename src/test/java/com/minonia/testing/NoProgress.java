package com.minonia.testing;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

/** A ContentProgress that ignores every report; tests override only the reports they record. */
public class NoProgress implements ContentProgress {

    public void onProgress(ProgressInfo progressInfo) {
    }

    public void onError(Exception e) {
    }

    public void onComplete() {
    }

    public void onCategoryProgress(String category, ProgressInfo progressInfo) {
    }

    public void onCategoryError(String category, Exception e) {
    }

    public void onCategoryComplete(String category, long count) {
    }

    public void onEnd() {
    }
}
