/*
 * Reads MMS from the provider into Message objects and writes them back. readMmsMessage builds a
 * message from its mms row, its addr rows and its part rows. It copies the non-text parts to files
 * under the cache folder and records their paths as attachments. addMessage inserts the row from
 * toValues, then the addr rows and parts, each with a direct insert instead of the base class's
 * batch. The threadId given to the constructor decides whether all imported rows share one thread
 * or each gets a thread from its addresses.
 */
package com.minonia.mct.sdk.content.extraction.messages.mms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.ClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.Column;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The MMS of the phone (content://mms, with its addr and part tables). On export the text parts
 * become the body and the other parts (but the SMIL layout) are written as files into the
 * attachment folder; on import each message is written at once with its addresses, text and
 * attachments. The other party is the sender of a received message and the recipients of a sent
 * one; line1Number is recorded as the recipient of a received one.
 */
public class MmsClientMessageStore extends ClientMessageStore {

	public static final Column MSG_BOX = new Column("msg_box");
	public static final Column DATE = new Column("date");
	public static final Column DATE_SENT = new Column("date_sent");
	public static final Column SUBJECT = new Column("sub");
	public static final Column THREAD_ID = new Column("thread_id");
	public static final Column READ = new Column("read");
	public static final Column SEEN = new Column("seen");
	public static final Column MESSAGE_TYPE = new Column("m_type");
	public static final Column CONTENT_TYPE = new Column("ct_t");
	public static final Column PART_COUNT = new Column("m_size");
	/** Of the addr table. */
	public static final Column ADDRESS_TYPE = new Column("type");

	private static final String MMS = "content://mms";
	private static final int BOX_INBOX = 1;
	private static final int ADDRESS_FROM = 137;
	private static final int ADDRESS_TO = 151;
	private static final int MESSAGE_TYPE_SEND_REQ = 128;
	private static final int MESSAGE_TYPE_RETRIEVE_CONF = 132;

	private final Context context;
	private final FileOutputStreamFactory fileOutputStreamFactory;
	/**
	 * With -1, toValues finds or creates a thread for each message from its addresses; any other
	 * value puts every imported message into that thread.
	 */
	private final long threadId;
	private final String line1Number;
	private final File attachmentDirectory;

	public MmsClientMessageStore(Context context, Log log, ContentResolver contentResolver,
			FileOutputStreamFactory fileOutputStreamFactory, int sdkVersion, int maxBytes, int threadId,
			String line1Number) {
		super(log, contentResolver, sdkVersion, maxBytes, Uri.parse(MMS));
		this.context = context;
		this.fileOutputStreamFactory = fileOutputStreamFactory;
		this.threadId = threadId;
		this.line1Number = line1Number;
		this.attachmentDirectory = new File(context.getCacheDir(), "mms.sync.attachments");
	}

	@Override
	protected String getExportSelection() {
		// getCount(false) counts only rows whose msg_box is outside 3 to 6; getCount(true) ignores
		// this selection.
		return MSG_BOX.columnName + " NOT IN (3,4,5,6)";
	}

	/** The folder the exported attachments are written to. */
	public String getAttachmentPath() {
		return attachmentDirectory.getAbsolutePath();
	}

	public Message readMmsMessage(Cursor c, int idColumn, int subjectColumn, int dateColumn, int boxColumn,
			int dateSentColumn) throws IOException {
		long id = c.getLong(idColumn);
		Message message = new Message();
		message.setSubject(c.getString(subjectColumn));
		message.setDate(c.getLong(dateColumn));
		message.setType(c.getInt(boxColumn));
		message.setDateSent(c.getLong(dateSentColumn));

		// A received message (BOX_INBOX) takes its FROM addresses and any other box its TO
		// addresses. Several are joined with ";", so recipients 555 and 666 give "555;666"; no
		// rows give an empty address.
		int addressType = message.getType() == BOX_INBOX ? ADDRESS_FROM : ADDRESS_TO;
		Cursor addresses = contentResolver.query(Uri.parse(MMS + "/" + id + "/addr"), new String[] {"address"},
				ADDRESS_TYPE.columnName + "=?", new String[] {String.valueOf(addressType)}, null);
		StringBuilder address = new StringBuilder();
		while (addresses != null && addresses.moveToNext()) {
			address.append(address.length() > 0 ? ";" : "").append(addresses.getString(0));
		}
		if (addresses != null) {
			addresses.close();
		}
		message.setAddress(address.toString());

		Cursor parts = contentResolver.query(Uri.parse(MMS + "/" + id + "/part"),
				new String[] {"_id", "ct", "text", "cl"}, null, null, null);
		try {
			while (parts != null && parts.moveToNext()) {
				String contentType = parts.getString(1);
				if ("text/plain".equals(contentType)) {
					// Text parts are appended in cursor order; the body stays null when the
					// message has no text part.
					message.setBody(message.getBody() == null ? parts.getString(2) : message.getBody() + parts.getString(2));
				} else if (!"application/smil".equals(contentType)) {
					long partId = parts.getLong(0);
					// Names start with the part id, so parts with the same name don't overwrite
					// each other, including those that fall back to "part" when cl is null. Part
					// 42 named photo.jpg becomes 42_photo.jpg.
					String name = parts.getString(3) != null ? parts.getString(3) : "part";
					attachmentDirectory.mkdirs();
					File file = new File(attachmentDirectory, partId + "_" + name);
					InputStream in = contentResolver.openInputStream(Uri.parse(MMS + "/part/" + partId));
					try {
						// copyAndClose closes both streams; the outer closeQuietly only matters
						// when createFileOutputStream throws before the copy starts.
						copyAndClose(in, fileOutputStreamFactory.createFileOutputStream(file));
					} finally {
						IOUtils.closeQuietly(in);
					}
					message.getAttachments().add(new Attachment(file.getAbsolutePath(), contentType, name));
				}
			}
		} finally {
			if (parts != null) {
				parts.close();
			}
		}
		return message;
	}

	@Override
	protected ContentValues toValues(Message message) {
		ContentValues values = new ContentValues();
		values.put(MSG_BOX.columnName, message.getType());
		values.put(DATE.columnName, message.getDate());
		values.put(DATE_SENT.columnName, message.getDateSent());
		values.put(SUBJECT.columnName, message.getSubject());
		values.put(READ.columnName, 1);
		values.put(SEEN.columnName, 1);
		// The PDU message type follows the box: a received message is stored as a retrieve-conf,
		// any other as a send-req.
		values.put(MESSAGE_TYPE.columnName,
				message.getType() == BOX_INBOX ? MESSAGE_TYPE_RETRIEVE_CONF : MESSAGE_TYPE_SEND_REQ);
		values.put(CONTENT_TYPE.columnName, "application/vnd.wap.multipart.related");
		// With threadId -1 the address is split on ";" into a set, so "555;666;555" asks for the
		// thread of {555, 666}. The address must be non-null here.
		values.put(THREAD_ID.columnName, threadId != -1 ? threadId : Telephony.Threads.getOrCreateThreadId(
				context, new HashSet<String>(Arrays.asList(message.getAddress().split(";")))));
		return values;
	}

	/** Writes the message with its addresses and parts at once. */
	@Override
	public void addMessage(Message message) throws MessageException {
		try {
			// The mms row goes in first because its new id is needed for the addr and part URIs.
			long id = ContentUris.parseId(contentResolver.insert(Uri.parse(MMS), toValues(message)));
			// For a received message the stored address is the sender and the phone's own number,
			// when known, is the recipient. For any other, the sender is the literal
			// insert-address-token and each ";"-separated address becomes a TO row.
			if (message.getType() == BOX_INBOX) {
				addAddress(id, message.getAddress(), ADDRESS_FROM);
				if (!TextUtils.isEmpty(line1Number)) {
					addAddress(id, line1Number, ADDRESS_TO);
				}
			} else {
				addAddress(id, "insert-address-token", ADDRESS_FROM);
				for (String address : message.getAddress().split(";")) {
					addAddress(id, address, ADDRESS_TO);
				}
			}
			Uri partsUri = Uri.parse(MMS + "/" + id + "/part");
			// A text/plain part is made only when there is a body.
			if (message.getBody() != null) {
				ContentValues text = new ContentValues();
				text.put("ct", "text/plain");
				text.put("text", message.getBody());
				contentResolver.insert(partsUri, text);
			}
			for (Attachment att : message.getAttachments()) {
				ContentValues part = new ContentValues();
				part.put("ct", att.getContentType());
				part.put("cl", att.getName());
				// The part row is inserted before its data, so the provider returns the URI whose
				// output stream receives the file's bytes.
				Uri partUri = contentResolver.insert(partsUri, part);
				InputStream in = new FileInputStream(att.getLocation());
				try {
					copyAndClose(in, contentResolver.openOutputStream(partUri));
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		} catch (IOException | SQLException e) {
			// Any failure stops the import of this message. Rows inserted before it stay, and
			// nothing is left pending for commit().
			throw new MessageException(e);
		}
	}

	private static void copyAndClose(InputStream in, OutputStream out) throws IOException {
		try {
			IOUtils.copy(in, out);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	private void addAddress(long id, String address, int type) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put(ADDRESS_TYPE.columnName, type);
		contentResolver.insert(Uri.parse(MMS + "/" + id + "/addr"), values);
	}

	@Override
	public List<Long> findMatching(Message message, long tolerance) {
		// Unlike the call log, no address is compared: any row in the same box dated within
		// tolerance on either side matches.
		return findIds(MSG_BOX.columnName + "=? AND " + DATE.columnName + " BETWEEN ? AND ?",
				String.valueOf(message.getType()), String.valueOf(message.getDate() - tolerance),
				String.valueOf(message.getDate() + tolerance));
	}
}
