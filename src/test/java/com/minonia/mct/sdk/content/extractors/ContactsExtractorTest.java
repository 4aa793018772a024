/*
 * Fills the fake contacts provider with raw contacts and their name and phone data rows, runs
 * AggregatedContactsExtractor and reads the contacts file it leaves in the cache folder. The first
 * test pulls each item's id and vCard out of the list with a regular expression and parses the
 * vCard with ez-vcard. The second runs one extractor twice on the same file and checks that the
 * list ends with a single closing tag each time.
 */
package com.minonia.mct.sdk.content.extractors;

import static com.minonia.testing.TransferPhone.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.testing.NoProgress;
import com.minonia.testing.TransferPhone;
import com.vallevel.transfer.impl.ContactVcardImpl;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/** The contacts scan writes the phone's contacts as a vCard item list into the contacts file. */
@RunWith(RobolectricTestRunner.class)
public class ContactsExtractorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only errors and completion are recorded; the other callbacks keep NoProgress's behaviour.
     */
    private static class Recorder extends NoProgress {
        final List<Exception> errors = new ArrayList<Exception>();
        boolean completed;

        public void onError(Exception e) {
            errors.add(e);
        }

        public void onComplete() {
            completed = true;
        }
    }

    /**
     * Adds one raw contact whose id doubles as its contact id, then a structured-name row (data1
     * full name, data2 first word, data3 second word) and a mobile phone row. The name needs at
     * least two words separated by a space, or split(" ")[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    private void contact(int id, String name, String phone) {
        insert(context, "content://com.android.contacts/raw_contacts", "_id", id, "contact_id", id, "deleted", 0);
        insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id, "mimetype", StructuredName.CONTENT_ITEM_TYPE,
                "data1", name, "data2", name.split(" ")[0], "data3", name.split(" ")[1]);
        insert(context, "content://com.android.contacts/data", "raw_contact_id", id, "contact_id", id, "mimetype", Phone.CONTENT_ITEM_TYPE,
                "data1", phone, "data2", Phone.TYPE_MOBILE);
    }

    @Test
    public void phoneContactsAreWrittenAsVcards() throws Exception {
        TransferPhone.registerProviders();
        contact(1, "Ada Lovelace", "+15550001");
        contact(2, "Alan Turing", "+15550002");

        ContactsExtractor extractor = new AggregatedContactsExtractor(context, new ContactVcardImpl(context, R.xml.a));
        Recorder progress = new Recorder();
        extractor.extract(progress);

        assertTrue(progress.errors.toString(), progress.errors.isEmpty());
        assertTrue(progress.completed);
        assertEquals(2, extractor.getCount());
        String list = FileUtils.readFileToString(
                new File(context.getCacheDir(), RemoteStorageManager.contactsFile), StandardCharsets.UTF_8);
        // The whole list is the failure message; the count attribute must be 2 and nothing may
        // follow the closing tag.
        assertTrue(list, list.contains("<item-list count=\"2\">") && list.endsWith("</item-list>"));
        // Group 1 is the item id and group 2 the CDATA text; DOTALL lets .*? cross the vCard's
        // line breaks, and the lazy match stops at each item's own ]]>.
        Matcher item = Pattern.compile("<item id=\"(\\d+)\"><!\\[CDATA\\[(.*?)\\]\\]></item>", Pattern.DOTALL)
                .matcher(list);
        List<String> cards = new ArrayList<String>();
        while (item.find()) {
            VCard vcard = Ezvcard.parse(item.group(2)).first();
            // Each item becomes "id formatted-name family first-phone", for example "1 Ada
            // Lovelace Lovelace +15550001", in file order.
            cards.add(item.group(1) + " " + vcard.getFormattedName().getValue() + " "
                    + vcard.getStructuredName().getFamily() + " " + vcard.getTelephoneNumbers().get(0).getText());
        }
        assertEquals(List.of("1 Ada Lovelace Lovelace +15550001", "2 Alan Turing Turing +15550002"), cards);
    }

    /** The item list is closed once, with no contacts, or when a contact without data is left out. */
    @Test
    public void theItemListIsClosedOnce() throws Exception {
        TransferPhone.registerProviders();
        File file = new File(context.getCacheDir(), RemoteStorageManager.contactsFile);
        ContactsExtractor extractor = new AggregatedContactsExtractor(context, new ContactVcardImpl(context, R.xml.a));
        extractor.extract(new Recorder());
        // With no contacts the closing tag must directly follow another tag's '>', so the list is
        // still closed.
        assertTrue(FileUtils.readFileToString(file, StandardCharsets.UTF_8).endsWith("></item-list>"));

        contact(1, "Ada Lovelace", "+15550001");
        // Raw contact 2 gets no data rows, so it sits between two full contacts and is expected to
        // be left out.
        insert(context, "content://com.android.contacts/raw_contacts", "_id", 2, "contact_id", 2, "deleted", 0);
        contact(3, "Alan Turing", "+15550002");
        extractor.extract(new Recorder());
        String list = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // The list must end with the last item's CDATA and item close followed by exactly one
        // </item-list>, even on this second run over the same file.
        assertTrue(list, list.endsWith("]]></item></item-list>") && list.indexOf("</item-list>") == list.lastIndexOf("</item-list>"));
    }
}
