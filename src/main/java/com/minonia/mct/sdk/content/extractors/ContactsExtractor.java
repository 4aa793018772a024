package com.minonia.mct.sdk.content.extractors;

import android.content.Context;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.vallevel.transfer.IContactImportListener;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.impl.ContactVcardImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

/**
 * Exports the phone's contacts through a ContactVcardImpl into the contacts file of the cache
 * directory (RemoteStorageManager.contactsFile), and imports the SIM's contacts into the phone's
 * default account so that they are exported too.
 */
public abstract class ContactsExtractor {

    static final String CATEGORY = "contacts.sync";

    protected final Context context;
    private final ContactVcardImpl contactVcard;
    protected int count;
    protected int skippedCount;
    protected volatile boolean cancelled;

    protected ContactsExtractor(Context context, ContactVcardImpl contactVcard) {
        this.context = context;
        this.contactVcard = contactVcard;
    }

    /**
     * Reports each exported contact as category progress and the end with onComplete; a failed
     * export with onError. A cancelled export ends without either.
     */
    public void extract(final ContentProgress progress) {
        cancelled = false;
        count = 0;
        skippedCount = 0;
        String path = context.getCacheDir().getAbsolutePath() + File.separator + RemoteStorageManager.contactsFile;
        try {
            contactVcard.open();
            InputStream exported = contactVcard.exportToStream(new ITransferListener() {
                @Override
                public void onTransferProgress(int nItem, int itemsCount) {
                    // Thrown out of the export, which then ends and returns no stream.
                    if (cancelled) {
                        throw new CancellationException();
                    }
                    progress.onCategoryProgress(CATEGORY, new ProgressInfo(nItem + 1, itemsCount));
                }

                @Override
                public void onTransferComplete() {
                }
            }, path);
            if (exported == null) {
                if (!cancelled) {
                    progress.onError(new IOException("The contacts could not be written to " + path));
                }
                return;
            }
            exported.close();
            count = contactVcard.getProcessedCount();
            skippedCount = contactVcard.getRemainingCount();
        } catch (IOException e) {
            progress.onError(e);
            return;
        } finally {
            contactVcard.close();
        }
        progress.onComplete();
    }

    /**
     * Reports each imported SIM contact as category progress and the number imported on
     * completion. Nothing is reported when the phone has no SIM or no default account.
     */
    public void extractSim(final ContentProgress progress) {
        contactVcard.importContacts(new IContactImportListener() {
            private int imported;

            @Override
            public void onImportProgress(int position, int total) {
                imported = position;
                progress.onCategoryProgress(CATEGORY, new ProgressInfo(position, total));
            }

            @Override
            public void onImportComplete() {
                progress.onCategoryComplete(CATEGORY, imported);
            }
        });
    }

    /**
     * The number of contacts the last extract wrote.
     */
    public int getCount() {
        return count;
    }

    /**
     * The number of the phone's contacts the last extract left out.
     */
    public int getSkippedCount() {
        return skippedCount;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
