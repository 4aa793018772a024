/*
 * Turns one parsed vCard into a new contact in the contacts provider and reports what it could not
 * keep. write builds a list of insert operations, the raw contact first and then one data row per
 * mapped property, and applies them in a single batch. Each data row refers back to the raw
 * contact's insert by index. Properties with no mapping are collected through field() as
 * NotTransferredField entries, and that list is returned only after the batch succeeds.
 * getDisplayName is static, so it needs no writer.
 */
package com.vallevel.transfer.server.handler.pim;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.vallevel.tools.account.ContactAccount;
import com.vallevel.transfer.IPIMNotTransferredField;

import java.util.ArrayList;
import java.util.List;

import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Anniversary;
import ezvcard.property.Birthday;
import ezvcard.property.FormattedName;
import ezvcard.property.Impp;
import ezvcard.property.Photo;
import ezvcard.property.ProductId;
import ezvcard.property.Revision;
import ezvcard.property.Telephone;
import ezvcard.property.Uid;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;

/**
 * Writes a vCard into the contacts provider as one new raw contact, with a data row per name,
 * phone, e-mail, address, organization, note, nickname and web site (the fields
 * ContactExportVcardImpl exports). The other fields of the vCard are not written.
 */
public class ContactWriter
{
    private final Context context;
    private final ContactAccount account;

    /**
     * @param account the account the contact goes to; null or empty for the phone itself
     */
    public ContactWriter(Context context, ContactAccount account)
    {
        this.context = context;
        this.account = account;
    }

    /**
     * The vCard's FN, else its N's given and family names; null when it has neither.
     */
    public static String getDisplayName(VCard vcard)
    {
        FormattedName formattedName = vcard.getFormattedName();
        if (formattedName != null && !TextUtils.isEmpty(formattedName.getValue()))
        {
            return formattedName.getValue();
        }
        ezvcard.property.StructuredName name = vcard.getStructuredName();
        if (name == null)
        {
            return null;
        }
        // Given "Ann" with family "Lee" gives "Ann Lee". Given "Ann" alone gives "Ann " trimmed to
        // "Ann". Both empty give "" and so null.
        String displayName = (TextUtils.isEmpty(name.getGiven()) ? "" : name.getGiven() + " ")
                + (TextUtils.isEmpty(name.getFamily()) ? "" : name.getFamily());
        return displayName.trim().length() == 0 ? null : displayName.trim();
    }

    /**
     * Writes the contact in one batch and returns the fields it left out.
     */
    public List<IPIMNotTransferredField> write(VCard vcard) throws RemoteException, OperationApplicationException
    {
        List<IPIMNotTransferredField> notTransferred = new ArrayList<IPIMNotTransferredField>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // In local mode both account columns are inserted as null, so the raw contact belongs to
        // no account. This insert must stay at index 0, because every data row's back reference
        // points there.
        boolean local = account == null || account.isEmpty();
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, local ? null : account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, local ? null : account.type).build());

        ezvcard.property.StructuredName name = vcard.getStructuredName();
        String displayName = getDisplayName(vcard);
        // The name row is written when there is an FN or an N. With FN only, it carries just the
        // display name. With an N whose parts are all empty, it is still written, with a null
        // display name.
        if (displayName != null || name != null)
        {
            ContentProviderOperation.Builder row = row(StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, displayName);
            if (name != null)
            {
                // Only the first prefix, additional name and suffix are written; later ones are
                // neither written nor reported.
                row.withValue(StructuredName.GIVEN_NAME, name.getGiven())
                        .withValue(StructuredName.FAMILY_NAME, name.getFamily())
                        .withValue(StructuredName.PREFIX, first(name.getPrefixes()))
                        .withValue(StructuredName.MIDDLE_NAME, first(name.getAdditionalNames()))
                        .withValue(StructuredName.SUFFIX, first(name.getSuffixes()));
            }
            operations.add(row.build());
        }

        // An ORG and a TITLE of the same rank share one organization row, as they were exported.
        int organizations = Math.max(vcard.getOrganizations().size(), vcard.getTitles().size());
        // One ORG and two TITLEs give two rows: the first holds the company and the first title,
        // the second a null company and the second title. Only the first value of each ORG, the
        // company name, is kept.
        for (int i = 0; i < organizations; i++)
        {
            operations.add(row(Organization.CONTENT_ITEM_TYPE)
                    .withValue(Organization.COMPANY, i < vcard.getOrganizations().size()
                            ? first(vcard.getOrganizations().get(i).getValues()) : null)
                    .withValue(Organization.TITLE, i < vcard.getTitles().size()
                            ? vcard.getTitles().get(i).getValue() : null).build());
        }

        // Properties are visited in vCard order, so their data rows are inserted in that order.
        for (VCardProperty property : vcard.getProperties())
        {
            if (property instanceof Telephone)
            {
                Telephone telephone = (Telephone) property;
                // getText is the number text, and phoneType picks the provider type from the TYPE
                // parameters.
                operations.add(row(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, telephone.getText())
                        .withValue(Phone.TYPE, phoneType(telephone.getTypes())).build());
            }
            else if (property instanceof ezvcard.property.Email)
            {
                ezvcard.property.Email email = (ezvcard.property.Email) property;
                // HOME wins over WORK when both are present. An address with only INTERNET, or
                // with no type, becomes TYPE_OTHER.
                int type = email.getTypes().contains(EmailType.HOME) ? Email.TYPE_HOME
                        : email.getTypes().contains(EmailType.WORK) ? Email.TYPE_WORK : Email.TYPE_OTHER;
                operations.add(row(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email.getValue())
                        .withValue(Email.TYPE, type).build());
            }
            else if (property instanceof Address)
            {
                Address address = (Address) property;
                // Same rule as for e-mail. The extended address goes to NEIGHBORHOOD, the column
                // the export reads it from.
                int type = address.getTypes().contains(AddressType.HOME) ? StructuredPostal.TYPE_HOME
                        : address.getTypes().contains(AddressType.WORK) ? StructuredPostal.TYPE_WORK
                        : StructuredPostal.TYPE_OTHER;
                operations.add(row(StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(StructuredPostal.STREET, address.getStreetAddress())
                        .withValue(StructuredPostal.POBOX, address.getPoBox())
                        .withValue(StructuredPostal.NEIGHBORHOOD, address.getExtendedAddress())
                        .withValue(StructuredPostal.CITY, address.getLocality())
                        .withValue(StructuredPostal.REGION, address.getRegion())
                        .withValue(StructuredPostal.POSTCODE, address.getPostalCode())
                        .withValue(StructuredPostal.COUNTRY, address.getCountry())
                        .withValue(StructuredPostal.TYPE, type).build());
            }
            else if (property instanceof ezvcard.property.Note)
            {
                operations.add(row(Note.CONTENT_ITEM_TYPE)
                        .withValue(Note.NOTE, ((ezvcard.property.Note) property).getValue()).build());
            }
            else if (property instanceof ezvcard.property.Nickname)
            {
                // A NICKNAME with several values gives one row per value.
                for (String nickname : ((ezvcard.property.Nickname) property).getValues())
                {
                    operations.add(row(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, nickname).build());
                }
            }
            else if (property instanceof Url)
            {
                operations.add(row(Website.CONTENT_ITEM_TYPE).withValue(Website.URL, ((Url) property).getValue()).build());
            }
            else if (!(property instanceof FormattedName || property instanceof ezvcard.property.StructuredName
                    || property instanceof ezvcard.property.Organization || property instanceof ezvcard.property.Title
                    || property instanceof ProductId || property instanceof Uid || property instanceof Revision))
            {
                // PRODID, UID and REV describe the vCard, not the contact.
                notTransferred.add(new NotTransferredField(field(property)));
            }
        }

        // All operations go to the provider in one applyBatch. If it throws, the exception reaches
        // the caller and the not-transferred list is not returned.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        return notTransferred;
    }

    private static ContentProviderOperation.Builder row(String mimeType)
    {
        // withValueBackReference fills RAW_CONTACT_ID from the result of operation 0, the raw
        // contact insert, so the new id is known without a separate query.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }

    private static String first(List<String> values)
    {
        // Null for an empty list, which writes the column as null; the list itself must not be
        // null.
        return values.isEmpty() ? null : values.get(0);
    }

    private static int phoneType(List<TelephoneType> types)
    {
        // The checks run in this order, so FAX beats every other parameter: FAX with HOME gives
        // TYPE_FAX_HOME, and FAX alone or with WORK gives TYPE_FAX_WORK. CELL then beats PAGER,
        // HOME and WORK, so [CELL, HOME] gives TYPE_MOBILE; [VOICE] gives TYPE_OTHER.
        if (types.contains(TelephoneType.FAX))
        {
            return types.contains(TelephoneType.HOME) ? Phone.TYPE_FAX_HOME : Phone.TYPE_FAX_WORK;
        }
        if (types.contains(TelephoneType.CELL))
        {
            return Phone.TYPE_MOBILE;
        }
        if (types.contains(TelephoneType.PAGER))
        {
            return Phone.TYPE_PAGER;
        }
        if (types.contains(TelephoneType.HOME))
        {
            return Phone.TYPE_HOME;
        }
        return types.contains(TelephoneType.WORK) ? Phone.TYPE_WORK : Phone.TYPE_OTHER;
    }

    private static IPIMNotTransferredField.Field field(VCardProperty property)
    {
        // Anything not listed here, such as GEO or an extended property, becomes OTHER. Each
        // property gets its own entry, so two PHOTOs give two PHOTO entries.
        if (property instanceof Photo)
        {
            return IPIMNotTransferredField.Field.PHOTO;
        }
        if (property instanceof Birthday)
        {
            return IPIMNotTransferredField.Field.BIRTHDAY;
        }
        if (property instanceof Anniversary)
        {
            return IPIMNotTransferredField.Field.ANNIVERSARY;
        }
        if (property instanceof Impp)
        {
            return IPIMNotTransferredField.Field.INSTANT_MESSAGING;
        }
        return IPIMNotTransferredField.Field.OTHER;
    }

    /**
     * A field this writer does not write.
     */
    private static class NotTransferredField implements IPIMNotTransferredField
    {
        private final Field field;

        NotTransferredField(Field field)
        {
            this.field = field;
        }

        @Override
        public Field getField()
        {
            return field;
        }

        @Override
        public Cause getCause()
        {
            // Every field this writer leaves out is reported as NOT_SUPPORTED.
            return Cause.NOT_SUPPORTED;
        }
    }
}
