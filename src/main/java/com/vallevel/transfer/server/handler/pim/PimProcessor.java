package com.vallevel.transfer.server.handler.pim;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Xml;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.sync.AccountController;
import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;
import com.vallevel.transfer.ITransferListener;
import com.vallevel.transfer.parser.xml.XmlParserException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ezvcard.Ezvcard;
import ezvcard.VCard;

/**
 * Writes the contacts of an exported item list (the {@code <item-list count><item id><![CDATA[vCard]]>}
 * stream StreamProcessor writes) into the default account of its AccountController, or into the
 * phone when there is none. A contact whose display name is already on the phone is not written
 * again.
 */
public class PimProcessor
{
    private static final String TAG = "PimProcessor - ";

    private final Context context;
    private final AccountController accountController;
    private final int pimType;
    private List<IPIMPartiallyTransferredItem> partiallyTransferredItems = new ArrayList<IPIMPartiallyTransferredItem>();

    public PimProcessor(Context context, AccountController accountController, int pimType)
    {
        this.context = context;
        this.accountController = accountController;
        this.pimType = pimType;
    }

    /**
     * Starts a new list of partially transferred items; a list handed out earlier stays as it is.
     */
    public void open()
    {
        partiallyTransferredItems = new ArrayList<IPIMPartiallyTransferredItem>();
    }

    public void close()
    {
    }

    /**
     * Tells the listener the number of items read so far out of the list's count after each item,
     * and the completion at the end, also when the stream breaks off. Exception type 4: the stream
     * ended between items without closing the list; 1:
     * any other malformed stream.
     */
    public void importFromStream(InputStream is, ITransferListener listener) throws XmlParserException, IOException
    {
        ContactWriter writer = new ContactWriter(context, accountController.getDefaultAccount());
        Set<String> existingNames = getExistingNames();
        XmlPullParser parser = Xml.newPullParser();
        boolean inItem = false;
        try
        {
            parser.setInput(is, "UTF-8");
            int count = 0;
            int processed = 0;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG && "item-list".equals(parser.getName()))
                {
                    String countValue = parser.getAttributeValue(null, "count");
                    count = countValue == null ? 0 : Integer.parseInt(countValue);
                }
                else if (event == XmlPullParser.START_TAG && "item".equals(parser.getName()))
                {
                    inItem = true;
                    String id = parser.getAttributeValue(null, "id");
                    importItem(id, parser.nextText(), writer, existingNames);
                    inItem = false;
                    listener.onTransferProgress(++processed, count);
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new XmlParserException(e.getMessage(), !inItem && parser.getDepth() <= 1 ? 4 : 1);
        }
        finally
        {
            listener.onTransferComplete();
        }
    }

    /**
     * Writes one contact unless its name is taken; a contact that can't be written is logged and
     * skipped.
     */
    private void importItem(String id, String text, ContactWriter writer, Set<String> existingNames)
    {
        VCard vcard = Ezvcard.parse(text).first();
        if (vcard == null)
        {
            Log.w(CoreConfig.LOG_TAG, TAG + "item " + id + " holds no vCard");
            return;
        }
        final String displayName = ContactWriter.getDisplayName(vcard);
        if (displayName != null && existingNames.contains(displayName))
        {
            return;
        }
        try
        {
            final List<IPIMNotTransferredField> notTransferred = writer.write(vcard);
            if (!notTransferred.isEmpty())
            {
                partiallyTransferredItems.add(new IPIMPartiallyTransferredItem()
                {
                    @Override
                    public String getDisplayName()
                    {
                        return displayName;
                    }

                    @Override
                    public List<IPIMNotTransferredField> getNotTransferredFields()
                    {
                        return notTransferred;
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e(CoreConfig.LOG_TAG, TAG + "item " + id + " was not written", e);
        }
    }

    private Set<String> getExistingNames()
    {
        Set<String> names = new HashSet<String>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    names.add(cursor.getString(0));
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return names;
    }

    public List<IPIMPartiallyTransferredItem> getPartiallyTransferredItems()
    {
        return partiallyTransferredItems;
    }
}
