/*
 * Restores categories of user data from files registered with addCategory, and from settings
 * loaded from the local database. transfer turns the registered names into a list, folding SMS and
 * MMS into one messages entry, and passes it to the inherited transferCategories. Each transfer
 * method looks up its category and hands the file to an importer with a listener from the numbered
 * helper classes, which report progress and add finished counts to the static summary. Progress,
 * start and summary notifications all use one id, so each post replaces the last.
 */
package com.minonia.mct.sdk.content.restore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vallevel.transfer.IContactVcard;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.impl.ContactVcardImpl;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.contacts.ContactOperations;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil;
import com.minonia.mct.sdk.content.extraction.messages.MctMessagesUtil.CancelHandler;
import com.minonia.mct.sdk.content.extraction.messages.Result;
import com.minonia.mct.sdk.content.extractors.settings.BookmarksIO;
import com.minonia.mct.sdk.content.extractors.settings.UserDictionaryIO;
import com.minonia.mct.sdk.content.extractors.settings.WifiIO;
import com.minonia.mct.sdk.content.transfer.db.DB;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.TransferManager;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.Wifis;
import com.minonia.util.Log;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-run state such as counts and the chosen contacts branch lives in instance fields, but
 * summary and partiallyTransferred are static and so shared by all instances.
 */
public class RestoreManager extends TransferManager {

    // Constants
    private static final int NOTIFICATION_ID = 23763;

    // Vars
    static List<IPIMPartiallyTransferredItem> partiallyTransferred;
    /**
     * Keyed by category name; registering the same name twice keeps only the later entry.
     */
    private Map<String, RestoreCategoryInfo> categories = new HashMap<>();

    private final MctMessagesUtil messagesUtil;

    final Context context;
    final String broadcastAction;
    private final CancelHandler cancelHandler;

    /**
     * When true, transferContacts reads the file card by card with VCardReader; when false, it
     * streams the file into the importer library.
     */
    private boolean vcardRestore;

    /**
     * Number of entries already in the summary; used only to decide whether a comma is needed.
     */
    private int savedCount = 0;
    /**
     * Written by the contacts importer listener and read after the import for the summary.
     */
    int processedCount = 0;
    /**
     * Maximum reported by the vCard contact callback; stays 0 unless setTotalCount is called.
     */
    int totalCount;

    /**
     * Reset to the base text by every constructor call, then extended by appendSummary.
     */
    @Nullable
    public static String summary;

    public RestoreManager(@NonNull final Context context,
                          @NonNull final Log log,
                          @NonNull final MctMessagesUtil messagesUtil,
                          @Nullable final String broadcastAction,
                          @Nullable final CancelHandler cancelHandler) {
        super(log, null);

        // The application context is kept so the manager does not hold a shorter-lived context
        // such as an activity.
        this.context = context.getApplicationContext();

        this.messagesUtil = messagesUtil;

        summary = this.context.getString(R.string.restore_summary);

        this.broadcastAction = broadcastAction;
        this.cancelHandler = cancelHandler;
    }

    public static List<IPIMPartiallyTransferredItem> getPartiallyTransferred()
    {
        return partiallyTransferred;
    }

    public static int getPartiallyTransferredCount() {
        // Returns 0 before any contacts import has finished or when the importer gave no list.
        return partiallyTransferred == null ? 0 : partiallyTransferred.size();
    }

    @Override
    protected final String getTag() {
        return RestoreManager.class.getSimpleName();
    }

    @Override
    public final void transfer(@NonNull final TransferProgress progress) {
        // E.g. registered sms.sync, mms.sync and contacts.sync give messages.sync and
        // contacts.sync, in the map's iteration order; the contains checks keep messages.sync from
        // being added twice.
        List<String> enabledCategories = new ArrayList<>();
        for (String category : categories.keySet()) {
            if ("sms.sync".equals(category) || "mms.sync".equals(category))
            {
                if (!enabledCategories.contains("messages.sync"))
                {
                    enabledCategories.add("messages.sync");
                }
            }
            else
            {
                if (!enabledCategories.contains(category))
                {
                    enabledCategories.add(category);
                }
            }
        }

        transferCategories(enabledCategories, progress);
    }

    public final void addCategory(final RestoreCategoryInfo restoreCategoryInfo) {
        categories.put(restoreCategoryInfo.getCategoryName(), restoreCategoryInfo);
    }

    /**
     * Collects the display name of every contact on the device; the list is empty when the query
     * returns null or no rows, and the cursor is closed in both cases. A contact without a display
     * name adds null.
     */
    private List<String> getContactNames() {
        List<String> names = new ArrayList<>();
        Cursor cursor = null;
        Uri allContactsUri = ContactsContract.Contacts.CONTENT_URI;
        if (allContactsUri != null) {
            cursor = context.getContentResolver().query(allContactsUri,
                    null, null, null, null);
        }

        int count = cursor != null ? cursor.getCount() : 0;
        if (count > 0 && cursor != null) {
            while(cursor.moveToNext()) {
                names.add(cursor.getString(
                        cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return names;
    }

    @Override
    protected final void transferContacts(@NonNull final TransferProgress progress) {
        if (vcardRestore) {
            final RestoreCategoryInfo restoreCategoryInfo = categories.get("contacts.sync");
            VCardReader reader = null;
            try {
                FileReader fr = new FileReader(restoreCategoryInfo.getFilePath());

                reader = new VCardReader(fr);
                ContactOperations contactOperations = new ContactOperations(context, log);
                try {
                    // Names of contacts already on the device are handed over before any card is
                    // read; without contacts permission the restore continues with none.
                    contactOperations.setExistingNames(getContactNames());
                } catch (SecurityException e) {
                    log.error("RestoreManger", "Android M- Contacts access permission denied: " + e.getMessage());
                }

                final int[] counter = new int[1];
                VCard vCard;
                // readNext returns null at the end of the file, which ends the loop.
                while ((vCard = reader.readNext()) != null) {
                    contactOperations.restoreContact(vCard, new RestoreManager$2(this, progress, restoreCategoryInfo, counter));
                }
            } catch (ExceptionInInitializerError e) {
                // ignored
            } catch (IOException e) {
                // An open or read failure is reported as a general error, not as a category error.
                progress.onError(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        } else {
            final RestoreCategoryInfo restoreCategoryInfo = categories.get("contacts.sync");
            if (restoreCategoryInfo != null) {
                IContactVcard importer = null;

                try {
                    importer = new ContactVcardImpl(context, R.xml.contacts_vcard);
                    importer.open();
                    final ProgressInfo progressInfo = new ProgressInfo(0, 0);

                    // The ProgressInfo starts at 0 of 0 and is filled in by the listener's
                    // progress calls.
                    importer.importFromStream(new FileInputStream(restoreCategoryInfo.getFilePath()),
                            new RestoreManager$1(this, progressInfo, progress, importer));
                } catch (IOException e) {
                    progress.onError(e);
                } finally {
                    if (importer != null) {
                        importer.close();
                        // The summary gets processedCount, the last current value the listener
                        // saw, and is added even when the import threw.
                        appendSummary("contacts.sync", processedCount);
                    }
                }
            }
        }
    }

    @Override
    protected final void transferMessages(@NonNull final TransferProgress progress) {
        RestoreCategoryInfo restoreCategoryInfo;

        // SMS is imported before MMS when both are registered; each has its own listener and both
        // get the same cancel handler.
        restoreCategoryInfo = categories.get("sms.sync");
        if (restoreCategoryInfo != null) {
            // The file path goes in the second Result slot for SMS, the third for MMS, the first
            // for call logs and the fourth for wallpapers; the other slots stay empty.
            final Result result = new Result("", restoreCategoryInfo.getFilePath(), "", "");
            messagesUtil.importSms(result, createProgressListener("sms.sync", progress), cancelHandler);
        }

        restoreCategoryInfo = categories.get("mms.sync");
        if (restoreCategoryInfo != null) {
            final Result result = new Result("", "", restoreCategoryInfo.getFilePath(), "");
            // The attachment directory is set only when a folder path was registered; a null or
            // empty path leaves it unset.
            if (!TextUtils.isEmpty(restoreCategoryInfo.getFolderPath())) {
                result.setAttachmentDirectory(new File(restoreCategoryInfo.getFolderPath()));
            }
            messagesUtil.importMms(result, createProgressListener("mms.sync", progress), cancelHandler);
        }
    }

    @Override
    protected final void transferCallLogs(@NonNull final TransferProgress progress) {
        final RestoreCategoryInfo restoreCategoryInfo = categories.get("calllogs.sync");
        if (restoreCategoryInfo != null) {
            final Result result = new Result(restoreCategoryInfo.getFilePath(), "", "", "");
            messagesUtil.importCallLogs(result, createProgressListener("calllogs.sync", progress), cancelHandler);
        }
    }

    /**
     * Photos, videos, music, documents, apps and calendar have nothing restored here; their
     * methods do nothing.
     */
    @Override
    protected final void transferPhotos() {

    }

    @Override
    protected final void transferVideos() {

    }

    @Override
    protected final void transferMusic() {

    }

    @Override
    protected final void transferDocuments() {

    }

    @Override
    protected final void transferWallpapers(@NonNull final TransferProgress progress) {
        final RestoreCategoryInfo restoreCategoryInfo = categories.get("wallpapers");
        if (restoreCategoryInfo != null) {
            final Result result = new Result("", "", "", restoreCategoryInfo.getFilePath());
            // Wallpapers go through importSettings, which takes the context as well as the file.
            messagesUtil.importSettings(context, result, createProgressListener("wallpapers", progress), cancelHandler);
        }
    }

    @Override
    protected final void transferBookmarks(@NonNull TransferProgress progress) {
        try {
            // Bookmarks, like the user dictionary and wifi below, come from the stored settings
            // rather than a registered file; any failure, including missing settings, becomes a
            // category error.
            BookmarksIO bookmarksIO = new BookmarksIO(context, getSettings().getBookmarks());
            bookmarksIO.restore(new RestoreManager$3(this, progress));
        } catch (Exception e) {
            progress.onCategoryError("bookmarks", e);
        }
    }

    @Override
    protected final void transferUserDictionary(@NonNull TransferProgress progress) {
        try {
            UserDictionaryIO userDictionaryIO= new UserDictionaryIO(context, getSettings().getUserDictionary());
            userDictionaryIO.restore(new RestoreManager$4(this, progress));

        } catch (Exception e) {
            progress.onCategoryError("userdictionary", e);
        }
    }

    @Override
    protected final void transferApps() {

    }

    @Override
    protected final void transferCalendar() {

    }

    @Override
    protected final void transferWifi(@NonNull TransferProgress progress) {
        try {
           Wifis wifis= getSettings().getWifis();
            // When the settings hold no Wifis, nothing is restored and nothing is reported.
            if(wifis!=null)
            {
            WifiIO wifiIO = new WifiIO(context, log,wifis);

            wifiIO.restore(new RestoreManager$5(this, progress));
        }
        } catch (Exception e) {
            progress.onCategoryError("wifi", e);
        }
    }

    /**
     * Loads settings from the database once and caches them in the inherited field; throws
     * NullPointerException when none are stored, which the callers catch and report as a category
     * error.
     */
    private Settings getSettings() {
        if (settings == null) {
            settings = DB.loadSettings(context);
        }

        if (settings == null) {
            throw new NullPointerException("Settings is null");
        } else {
            return settings;
        }
    }

    private MctMessagesUtil.ProgressListener createProgressListener(final String categoryName,
                                                                    @NonNull final TransferProgress progress) {
        // One listener per category name, so progress and summary lines carry that name.
        return new RestoreManager$6(this, progress, categoryName);
    }

    /**
     * Shows the progress notification of a category while more than five items remain.
     */
    static void showProgressNotification(RestoreManager manager, String key, boolean withAction,
                                         int workProgress, int maximum) {
        // Updates stop once five or fewer items remain; e.g. with maximum 100, item 94 still posts
        // (100 > 99) but item 95 does not (100 > 100 is false).
        if (maximum > workProgress + 5) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(manager.context);
            builder.setContentTitle(manager.context.getString(R.string.restore_progress_title,
                    manager.getCategoryLabel(key), workProgress, maximum))
                    .setContentText(withAction ? manager.context.getString(R.string.restore_progress_text) : "")
                    .setProgress(maximum, workProgress, false)
                    .setSmallIcon(R.drawable.notification_icon);

            Notification notification = builder.build();
            Intent resultIntent = new Intent();
            // With an action, a tap sends the broadcastAction intent; otherwise the PendingIntent
            // targets an activity with an empty Intent.
            Intent intent = withAction ? new Intent(manager.broadcastAction) : resultIntent;

            notification.contentIntent = withAction
                    ? PendingIntent.getBroadcast(manager.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(
                    manager.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager =
                    (NotificationManager) manager.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Same id as the summary and start notifications, so this replaces whichever was shown
            // last.
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    final void appendSummary(@NonNull final String key, final int workProgress) {
        // The first entry is appended without a comma; e.g. after contacts with 12 and SMS with
        // 30, the base text is followed by " 12 <contacts label>, 30 <SMS label>".
        if (savedCount > 0) {
            summary = summary + ",";
        }
        savedCount++;
        summary = summary +
                String.format(" %d %s", workProgress, getCategoryLabel(key));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Progress 0 of 0 removes any progress bar left by showProgressNotification under the same
        // id.
        builder.setContentTitle(context.getString(R.string.restore_summary_title))
                .setContentText(summary)
                .setProgress(0, 0, false)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.notification_icon);

        final Notification notification = builder.build();

        PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(), 4194304);

        notification.contentIntent = intent;

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public final void showNotification(@NonNull final String key, final int maximum) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // A maximum of -1 means the count is unknown, and the text is left empty.
        builder.setContentTitle(context.getString(R.string.restore_started_title))
                .setContentText((maximum != -1) ?
                        context.getString(R.string.restore_started_text, maximum, getCategoryLabel(key)) : "")
                .setSmallIcon(R.drawable.notification_icon);

        Notification notification = builder.build();

        Intent intent =  new Intent();
        PendingIntent resultPendingIntent =
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentIntent = resultPendingIntent;

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private String getCategoryLabel(String categoryName) {
        String categoryLabel = "INVALID_KEY";
        // Only these five keys have labels; any other key, such as "wallpapers", "wifi" or
        // "messages.sync", is labelled "INVALID_KEY".
        if (categoryName.equals("contacts.sync")) {
            categoryLabel = context.getString(R.string.category_contacts);
        } else if (categoryName.equals("sms.sync")) {
            categoryLabel = context.getString(R.string.category_sms);
        } else if (categoryName.equals("mms.sync")) {
            categoryLabel = context.getString(R.string.category_mms);
        } else if (categoryName.equals("calllogs.sync")) {
            categoryLabel = context.getString(R.string.category_calllogs);
        } else if (categoryName.equals("settings.sync")) {
            categoryLabel = context.getString(R.string.category_settings);
        }

        return categoryLabel;
    }

    /**
     * Must be set before transfer, since it picks the branch in transferContacts.
     */
    public final void setVcardRestore(boolean vcardRestore) {
        this.vcardRestore = vcardRestore;
    }

    /**
     * Used as the progress maximum on the vCard contacts path; set before transfer.
     */
    public final void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
