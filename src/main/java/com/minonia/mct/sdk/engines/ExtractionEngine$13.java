/*
 * Adapts a media extractor's progress to the caller's ContentProgress for one fixed category given
 * by extractMediaFiles. Plain progress and errors are reported under that category, category
 * progress and completion pass through with the category the extractor names, and onEnd is
 * forwarded. onComplete and onCategoryError do nothing, so completion reaches the caller only
 * through onCategoryComplete.
 */
package com.minonia.mct.sdk.engines;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

class ExtractionEngine$13 implements ContentProgress {
    final ExtractionEngine engine;
    final ContentProgress progress;
    final String category;

    ExtractionEngine$13(ExtractionEngine engine, ContentProgress progress, String category) {
        this.engine = engine;
        this.progress = progress;
        this.category = category;
    }

    @Override
    public final void onProgress(ProgressInfo progressInfo) {
        progress.onCategoryProgress(category, progressInfo);
    }

    @Override
    public final void onError(Exception e) {
        progress.onCategoryError(category, e);
    }

    @Override
    public final void onComplete() {
    }

    @Override
    public final void onCategoryProgress(String category, ProgressInfo progressInfo) {
        progress.onCategoryProgress(category, progressInfo);
    }

    @Override
    public final void onCategoryError(String category, Exception e) {
    }

    @Override
    public final void onCategoryComplete(String category, long total) {
        progress.onCategoryComplete(category, total);
    }

    @Override
    public final void onEnd() {
        progress.onEnd();
    }
}
