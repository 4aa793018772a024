/*
 * Turns the phone's contacts into vCard 3.0 bytes, one contact at a time. open runs a single id
 * query and keeps the cursor; hasNext and moveToNext walk it. getSyncId and getData read the
 * current row, so moveToNext must come before the first getSyncId or getData. getData queries that
 * id's data rows and maps each through addData. close releases the cursor.
 */
package com.vallevel.transfer.client;

import android.content.Context;
import android.database.Cursor;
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
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.vallevel.tools.database.TQuerySelection;

import java.io.IOException;
import java.nio.charset.Charset;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;

/**
 * Exports the phone's contacts as vCard 3.0. With all, every aggregated contact is one vCard
 * under its contact id. Otherwise every raw contact is one vCard under its raw contact id, except
 * those of the account types the account configuration (accountRes) marks excluded.
 */
public class ContactExportVcardImpl implements ContactExportVcard {

	/**
	 * Index 0 is the mime type and indices 1 to 10 are DATA1 to DATA10, so addData reads DATAn at
	 * index n.
	 */
	private static final String[] DATA_PROJECTION = { Data.MIMETYPE, Data.DATA1, Data.DATA2,
			Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
			Data.DATA10 };

	private final Context context;
	private final boolean all;
	private final int accountRes;
	private Cursor cursor;
	private int count = -1;

	public ContactExportVcardImpl(Context context, boolean all, int accountRes) {
		this.context = context;
		this.all = all;
		this.accountRes = accountRes;
	}

	@Override
	public void open() throws IOException {
		if (all) {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID }, null, null,
					ContactsContract.Contacts._ID);
		} else {
			// Deleted raw contacts are always left out; each excluded account type adds one more
			// clause.
			TQuerySelection query = new TQuerySelection();
			query.selection.append(RawContacts.DELETED).append("=0");
			ContactAccountParserConfig config = new ContactAccountParserConfig();
			config.loadAndParse(context, accountRes);
			for (ContactAccount account : config.getContactAccountComponents()) {
				if (account.excluded) {
					// Excluded types X and Y give "deleted=0 AND (account_type IS NULL OR
					// account_type<>?) AND (account_type IS NULL OR account_type<>?)" with args
					// [X, Y]. The IS NULL branch keeps contacts with no account, because NULL<>?
					// is not true in SQL.
					query.selection.append(" AND (").append(RawContacts.ACCOUNT_TYPE)
							.append(" IS NULL OR ").append(RawContacts.ACCOUNT_TYPE).append("<>?)");
					query.args.add(account.type);
				}
			}
			cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
					new String[] { RawContacts._ID }, query.selection.toString(), query.getArgs(),
					RawContacts._ID);
		}
		// Once open returns, the cursor is set; a null cursor from the provider becomes
		// IOException instead.
		if (cursor == null) {
			throw new IOException("The contacts provider can't be read");
		}
		count = cursor.getCount();
	}

	/**
	 * The number of contacts found by open, kept after close; -1 before open.
	 */
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean hasNext() {
		// The cursor starts at position -1. With 3 rows, positions -1, 0 and 1 answer true and
		// position 2 answers false. With 0 rows, -1 < -1 is false. After close it is false too.
		return cursor != null && cursor.getPosition() < cursor.getCount() - 1;
	}

	@Override
	public void moveToNext() {
		cursor.moveToNext();
	}

	@Override
	public long getSyncId() {
		return cursor.getLong(0);
	}

	@Override
	public byte[] getData() {
		// Matches CONTACT_ID in all mode and RAW_CONTACT_ID otherwise, the same kind of id that
		// open listed.
		Cursor data = context.getContentResolver().query(Data.CONTENT_URI, DATA_PROJECTION,
				(all ? Data.CONTACT_ID : Data.RAW_CONTACT_ID) + "=?",
				new String[] { String.valueOf(getSyncId()) }, null);
		if (data == null) {
			return null;
		}
		VCard vcard = new VCard();
		// Only a contact with no data rows gives null. One whose rows are all of kinds that
		// addData leaves out still gives a vCard, but without contact fields.
		boolean empty = true;
		try {
			while (data.moveToNext()) {
				empty = false;
				addData(vcard, data);
			}
		} finally {
			data.close();
		}
		if (empty) {
			return null;
		}
		// prodId(false) leaves out the PRODID line, and the text is encoded as UTF-8.
		return Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go()
				.getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Adds one data row (name, phone, e-mail, address, organization, note, nickname or web site)
	 * to the vCard; rows of other kinds are left out.
	 */
	private static void addData(VCard vcard, Cursor data) {
		String mimeType = data.getString(0);
		String value = data.getString(1);
		// DATA2 holds the type for phone, e-mail and postal rows; a null DATA2 counts as 0, which
		// matches no case below and takes each branch's fallback.
		int type = data.isNull(2) ? 0 : data.getInt(2);
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
			ezvcard.property.StructuredName name = new ezvcard.property.StructuredName();
			// For name rows, DATA1 is the display name (written as FN below) and DATA2 and DATA3
			// are the given and family names. DATA4 to DATA6 are the prefix, middle name and
			// suffix, and empty ones are not added.
			name.setGiven(data.getString(2));
			name.setFamily(data.getString(3));
			if (!TextUtils.isEmpty(data.getString(4))) {
				name.getPrefixes().add(data.getString(4));
			}
			if (!TextUtils.isEmpty(data.getString(5))) {
				name.getAdditionalNames().add(data.getString(5));
			}
			if (!TextUtils.isEmpty(data.getString(6))) {
				name.getSuffixes().add(data.getString(6));
			}
			vcard.setStructuredName(name);
			vcard.setFormattedName(value);
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
			switch (type) {
			case Phone.TYPE_HOME:
				vcard.addTelephoneNumber(value, TelephoneType.HOME);
				break;
			case Phone.TYPE_MOBILE:
				vcard.addTelephoneNumber(value, TelephoneType.CELL);
				break;
			case Phone.TYPE_WORK:
				vcard.addTelephoneNumber(value, TelephoneType.WORK);
				break;
			case Phone.TYPE_FAX_WORK:
				vcard.addTelephoneNumber(value, TelephoneType.FAX, TelephoneType.WORK);
				break;
			case Phone.TYPE_FAX_HOME:
				vcard.addTelephoneNumber(value, TelephoneType.FAX, TelephoneType.HOME);
				break;
			case Phone.TYPE_PAGER:
				vcard.addTelephoneNumber(value, TelephoneType.PAGER);
				break;
			default:
				// Any other type, such as Phone.TYPE_OTHER or a custom type, is exported as VOICE;
				// ContactWriter reads VOICE back as TYPE_OTHER.
				vcard.addTelephoneNumber(value, TelephoneType.VOICE);
				break;
			}
		} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
			if (type == Email.TYPE_HOME) {
				vcard.addEmail(value, EmailType.HOME);
			} else if (type == Email.TYPE_WORK) {
				vcard.addEmail(value, EmailType.WORK);
			} else {
				vcard.addEmail(value, EmailType.INTERNET);
			}
		} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
			Address address = new Address();
			// DATA4 to DATA10 are street, PO box, neighborhood, city, region, postcode and
			// country; postal types other than home and work get no address type.
			address.setStreetAddress(data.getString(4));
			address.setPoBox(data.getString(5));
			address.setExtendedAddress(data.getString(6));
			address.setLocality(data.getString(7));
			address.setRegion(data.getString(8));
			address.setPostalCode(data.getString(9));
			address.setCountry(data.getString(10));
			if (type == StructuredPostal.TYPE_HOME) {
				address.getTypes().add(AddressType.HOME);
			} else if (type == StructuredPostal.TYPE_WORK) {
				address.getTypes().add(AddressType.WORK);
			}
			vcard.addAddress(address);
		} else if (Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
			// DATA1 is the company and DATA4 the job title.
			vcard.setOrganization(value);
			if (!TextUtils.isEmpty(data.getString(4))) {
				vcard.addTitle(data.getString(4));
			}
		} else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
			vcard.addNote(value);
		} else if (Nickname.CONTENT_ITEM_TYPE.equals(mimeType)) {
			vcard.setNickname(value);
		} else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
			vcard.addUrl(value);
		}
	}

	@Override
	public void close() {
		// Nulling the cursor makes hasNext false and a second close do nothing; count keeps its
		// value.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
}
