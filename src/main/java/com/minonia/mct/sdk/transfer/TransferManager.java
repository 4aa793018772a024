package com.minonia.mct.sdk.transfer;

import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.util.Log;

import java.util.List;

/**
 * Base of a transfer run over categories: hands each category to its transfer method between
 * the category's start and end callbacks. A category without a method (such as "settings.sync",
 * which the transfer handler applies as it arrives) only gets its start and end.
 */
public abstract class TransferManager {

    protected final Log log;
    protected Settings settings;

    protected TransferManager(Log log, Settings settings) {
        this.log = log;
        this.settings = settings;
    }

    protected abstract String getTag();

    public abstract void transfer(TransferProgress progress);

    /**
     * Runs the transfer with this callback; returns when every category is done.
     */
    public final void setProgressCallback(TransferProgress progress) {
        transfer(progress);
    }

    protected final void transferCategories(List<String> categories, TransferProgress progress) {
        progress.onStart();
        for (String category : categories) {
            log.debug(getTag(), "transferCategories: %s", category);
            progress.onCategoryStart(category);
            switch (category) {
                case "contacts.sync":
                    transferContacts(progress);
                    break;
                case "messages.sync":
                    transferMessages(progress);
                    break;
                case "calllogs.sync":
                    transferCallLogs(progress);
                    break;
                case "photos.sync":
                    transferPhotos();
                    break;
                case "videos.sync":
                    transferVideos();
                    break;
                case "music.sync":
                    transferMusic();
                    break;
                case "document.sync":
                    transferDocuments();
                    break;
                case "wallpapers":
                    transferWallpapers(progress);
                    break;
                case "bookmarks":
                    transferBookmarks(progress);
                    break;
                case "userdictionary":
                    transferUserDictionary(progress);
                    break;
                case "applications":
                    transferApps();
                    break;
                case "wifi":
                    transferWifi(progress);
                    break;
                default:
                    break;
            }
            progress.onCategoryEnd(category);
        }
        progress.onEnd();
    }

    protected abstract void transferContacts(TransferProgress progress);

    protected abstract void transferMessages(TransferProgress progress);

    protected abstract void transferCallLogs(TransferProgress progress);

    protected abstract void transferPhotos();

    protected abstract void transferVideos();

    protected abstract void transferMusic();

    protected abstract void transferDocuments();

    protected abstract void transferWallpapers(TransferProgress progress);

    protected abstract void transferBookmarks(TransferProgress progress);

    protected abstract void transferUserDictionary(TransferProgress progress);

    protected abstract void transferApps();

    /**
     * No category of the app names a calendar, so the run never calls this.
     */
    protected abstract void transferCalendar();

    protected abstract void transferWifi(TransferProgress progress);
}
