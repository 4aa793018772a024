/*
 * Writes every contact as a vCard into one file. It queries only the lookup key of each contact,
 * opens that contact's vCard through CONTENT_VCARD_URI and appends the bytes to vcfPath. Progress
 * goes to the category given at construction. setCancelled, called from another thread, stops the
 * loop before the next contact because the flag is volatile, and a cancelled run still reports
 * completion with the partial count. getCount and getSkippedCount give the tallies of the last
 * run.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;

import org.apache.commons.io.IOUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes the phone's contacts into one .vcf file with the vCards the contacts provider itself
 * composes. A contact whose vCard can't be read is skipped and counted.
 */
public class ContactsLegacyExtractor {

    private final Context context;
    private final String vcfPath;
    private final String category;
    private int count;
    private int skippedCount;
    private volatile boolean cancelled;

    public ContactsLegacyExtractor(Context context, String vcfPath, String category) {
        this.context = context;
        this.vcfPath = vcfPath;
        this.category = category;
    }

    /**
     * Reports each contact as category progress and the number written on completion.
     */
    public void extract(ContentProgress progress) {
        // Reset on each run, so the getters reflect only the latest extract.
        count = 0;
        skippedCount = 0;
        ContentResolver resolver = context.getContentResolver();
        Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        // A null cursor means the provider could not be queried; nothing is written and no file is
        // created.
        if (contacts == null) {
            progress.onCategoryError(category, new IOException("The contacts can't be read"));
            return;
        }
        try {
            // Opening the stream truncates any earlier file at vcfPath.
            FileOutputStream out = new FileOutputStream(vcfPath);
            try {
                int total = contacts.getCount();
                // The cancel flag is checked before each contact, so a cancel takes effect after
                // the current vCard is written.
                while (!cancelled && contacts.moveToNext()) {
                    Uri vcard = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contacts.getString(0));
                    byte[] card = null;
                    try {
                        // Any exception while opening or reading one vCard skips just that
                        // contact; the loop goes on.
                        AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(vcard, "r");
                        InputStream in = descriptor.createInputStream();
                        try {
                            card = IOUtils.toByteArray(in);
                        } finally {
                            in.close();
                        }
                    } catch (Exception e) {
                        skippedCount++;
                    }
                    if (card != null) {
                        out.write(card);
                        count++;
                    }
                    // The numerator is contacts written, not rows visited. With 10 contacts and 2
                    // skipped, the last report is 8/10.
                    progress.onCategoryProgress(category, new ProgressInfo(count, total));
                }
            } finally {
                // Closed before the cursor, so a write failure still releases both.
                out.close();
            }
        } catch (IOException e) {
            // Only write or close failures of the output file reach here; a contact's read failure
            // was already absorbed above.
            progress.onCategoryError(category, e);
            return;
        } finally {
            contacts.close();
        }
        // Also reached after a cancel, with the contacts written so far.
        progress.onCategoryComplete(category, count);
    }

    public int getCount() {
        return count;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
