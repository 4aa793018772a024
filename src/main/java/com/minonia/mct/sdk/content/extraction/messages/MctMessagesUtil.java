/*
 * Moves SMS, MMS and call-log records between Android content providers and JSON files of the form
 * {"messages":[...]}, and writes or reads a Settings object as a JSON file. An export asks the
 * matching store for a count, opens the file supplied by Result, and hands a writer to
 * writeMessages, which queries the provider, turns each cursor row into a Message through the
 * store and appends its JSON. An import reads the whole file into one string, parses it, points
 * MMS attachments at Result's attachment directory, adds each message the store finds no match
 * for, then commits. The volatile cancelled flag stops export loops, while imports poll a
 * CancelHandler instead.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bridato.lcc.mm.model.Attachment;
import com.bridato.lcc.mm.model.Message;
import com.minonia.mct.sdk.content.extraction.exceptions.MessageException;
import com.minonia.mct.sdk.content.extraction.messages.call.CallClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.call.SettingsMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.call.SettingsWMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.mms.MmsClientMessageStore;
import com.minonia.mct.sdk.content.extraction.messages.sms.SmsClientMessageStore;
import com.minonia.mct.sdk.content.extractors.settings.WallpaperIO;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.utils.PermissionUtil;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.storage.factory.FileOutputStreamFactory;
import com.minonia.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles export and import of messages, call logs and settings.
 */
public class MctMessagesUtil implements TransferConstants {

	/**
	 * Every store is built once in the constructor from the context's ContentResolver and the
	 * running SDK level, and is reused by both exports and imports.
	 */
	private final SmsClientMessageStore smsStore;
	private final MmsClientMessageStore mmsStore;
	private final CallClientMessageStore callStore;
	private final SettingsMessageStore settingsStore;
    private final SettingsWMessageStore wSettingsStore;
	private final String logTag = "MctMessagesUtil";
	private final Log log;
	/**
	 * Set to the length of the "messages" array by the last SMS or MMS import respectively.
	 */
	private int smsCount = 0;
	private int mmsCount = 0;
	/**
	 * Volatile so that a setCancelled call from another thread is seen by the row loop in
	 * writeMessages; only exports read it, and imports use CancelHandler instead.
	 */
	private volatile boolean cancelled = false;

	public MctMessagesUtil(final Context context, final Log log, final FileOutputStreamFactory fileOutputStreamFactory) {
		this.log = log;
		this.callStore = new CallClientMessageStore(log, context.getContentResolver(), Build.VERSION.SDK_INT, 1048576);
		this.smsStore = new SmsClientMessageStore(log, context.getContentResolver(), Build.VERSION.SDK_INT, 1048576, -1);
		// The MMS store gets the device's line-1 number only when READ_SMS is granted, and an
		// empty string otherwise.
		this.mmsStore = new MmsClientMessageStore(context, log, context.getContentResolver(), fileOutputStreamFactory, Build.VERSION.SDK_INT, 1048576, -1,
				PermissionUtil.hasPermission(context, Manifest.permission.READ_SMS) ? ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number() : "");
		this.settingsStore = new SettingsMessageStore(log, context.getContentResolver(), Build.VERSION.SDK_INT, 1048576);
        this.wSettingsStore = new SettingsWMessageStore(log, context.getContentResolver(), Build.VERSION.SDK_INT, 1048576);
		cancelled = false;
	}

	/**
	 * The flag stays as set until changed again, so once it is true every later export writes only
	 * the empty envelope.
	 */
	public final void setCancelled(final boolean value) {
		cancelled = value;
	}

	/**
	 * Export call logs data from Android's content resolver. Calls are
	 * metadata only as the content resolver does not have binary saved for
	 * these.
	 * 
	 * @param result
	 *            The supplier for the File.
	 * @param syncDataType
	 *            the type of sync we've been asked to do
	 * @param progressListener
	 *            callback for progress and completion events
	 * @return a count of number of messages exported
	 */
	public final int exportCallLogs(final Result result, final String syncDataType, final ProgressListener progressListener) {
		return exportMessages(result, syncDataType, callStore, progressListener);
	}

	/**
	 * Saving the Settings Details as Json string to the settings.sync file
	 */
	public final int exportSettings(final Result result, final String syncDataType, final ProgressListener progressListener, final Settings settings) {
		return exportSettingsDetails(result, syncDataType, settingsStore, progressListener, settings);
	}

	/**
	 * Export SMS data from Android's content resolver.
	 * 
	 * @param result
	 *            The supplier for the File.
	 * @param syncDataType
	 *            the type of sync we've been asked to do
	 * @param progressListener
	 *            callback for progress and completion events
	 * @return a count of number of messages exported
	 */
	public final int exportSmsMessages(final Result result, final String syncDataType, final ProgressListener progressListener) {
		return exportMessages(result, syncDataType, smsStore, progressListener);
	}

	/**
	 * Export MMS data from Android's content resolver.
	 * 
	 * @param result
	 *            The supplier for the File.
	 * @param syncDataType
	 *            the type of sync we've been asked to do
	 * @param progressListener
	 *            callback for progress and completion events
	 * @return a count of number of messages exported
	 */
	public final int exportMmsMessages(final Result result, final String syncDataType, final ProgressListener progressListener) {
		// Recording the MMS store's attachment path in Result before exporting lets importMessages
		// later rebuild attachment locations from result.getAttachmentDirectory().
		result.setAttachmentDirectory(new File(mmsStore.getAttachmentPath()));

		return exportMessages(result, syncDataType, mmsStore, progressListener);
	}

	/**
	 * Assumes you have permissions for correct URI in calling class
	 */
	private void writeMessages(final BufferedWriter bw, final String dataType,
			final ClientMessageStore store, final int size,
			final ProgressListener progressListener) throws MessageException,
			IOException {
		// The envelope is opened before any query and closed after it, so even with a null cursor
		// or an unrecognised dataType the file holds a well-formed {"messages":[ ]}.
		bw.write("{");
		bw.newLine();
		bw.write("\"messages\":[");
		Cursor c = null;

		ContentResolver cr = null;
		Uri queryContent = null;
		String sortOrder = null;
		// The string named sortOrder is passed as the selection argument of query, so for SMS and
		// MMS it filters out rows whose type or msg_box is 3, 4, 5 or 6, and for call logs no rows
		// are filtered.
		if (dataType.equals("sms.sync")) {
			cr = smsStore.contentResolver;
			// Flat
			queryContent = Uri.parse("content://sms");
			sortOrder = SmsClientMessageStore.TYPE.columnName + " NOT IN (3,4,5,6)";
		} else if (dataType.equals("mms.sync")) {
			cr = mmsStore.contentResolver;
            queryContent = Uri.parse("content://mms");
			sortOrder = MmsClientMessageStore.MSG_BOX.columnName + " NOT IN (3,4,5,6)";
		} else if (dataType.equals("calllogs.sync")) {
			cr = callStore.contentResolver;
			queryContent = Uri.parse("content://call_log/calls");
			sortOrder = null;
		}
		// For any dataType other than the three names, cr stays null, no query runs and the loop
		// is skipped.
		if (cr != null) {
			c = cr.query(queryContent, null, sortOrder, null, null);
		}

		if (c != null) {
			try {

			int _id = -1;
			int subColumn = -1;
			int dateColumn = -1;
			int typeColumn = -1;
            int dateSentColumn = -1;
			int subjectColumn = -1;
			int bodyColumn = -1;
			int addressColumn = -1;
			int threadColumn = -1;
			int durationColumn = -1;
			int callTypeColumn = -1;
			int numberColumn = -1;

			// getColumnIndex returns -1 for a column the cursor lacks, and indices not used by the
			// current dataType stay at -1.
			if (dataType.equals("sms.sync")) {
				subjectColumn = c.getColumnIndex("subject");
				bodyColumn = c.getColumnIndex("body");
				typeColumn = c.getColumnIndex("type");
				addressColumn = c.getColumnIndex("address");
				dateColumn = c.getColumnIndex("date");
                dateSentColumn = c.getColumnIndex("date_sent");
				threadColumn = c.getColumnIndex("thread_id");
			} else if (dataType.equals("mms.sync")) {
				_id = c.getColumnIndex("_id");
				subColumn = c.getColumnIndex("sub");
                dateColumn = c.getColumnIndex("date");
                typeColumn = c.getColumnIndex("msg_box");
                dateSentColumn = c.getColumnIndex("date_sent");
			} else if (dataType.equals("calllogs.sync")) {
				// Flat
				durationColumn = c.getColumnIndex("duration");
				callTypeColumn = c.getColumnIndex("type");
				numberColumn = c.getColumnIndex("number");
				dateColumn = c.getColumnIndex("date");
			}

			long rowNumber = 0;
			Message message = null;
			boolean firstRow = true;
			// Cancellation is checked before each row; the closing brackets are still written
			// after the loop, so a cancelled export leaves valid but shorter JSON.
			while (!cancelled && c.moveToNext()) {

				// Flat
                message = null;
				if (dataType.equals("sms.sync")) {
					message = smsStore.readSmsMessage(c, subjectColumn, bodyColumn,
							typeColumn, addressColumn, dateColumn, dateSentColumn,threadColumn);
				} else if (dataType.equals("mms.sync")) {
					message = mmsStore.readMmsMessage(c, _id, subColumn, dateColumn,typeColumn,dateSentColumn);
				} else if (dataType.equals("calllogs.sync")) {
					message = callStore.readCallLog(c, durationColumn,
							callTypeColumn, numberColumn, dateColumn);
				}
				// A row the store reads as null writes nothing but still counts toward rowNumber
				// and progress.
				if (message != null) {
					// A comma goes before every element except the first, e.g. three messages give
					// "\n{a}", ",\n{b}", ",\n{c}", so no trailing comma appears.
					if (firstRow) {
						firstRow = false;
					} else {
						bw.write(",");
					}
					bw.newLine();
					bw.write(store.toJson(message).toString());
				}
				rowNumber++;
				progressListener.onProgress((int)rowNumber, size);
			}
			} finally {
				// Closing in finally frees the cursor even when a read or toJson throws out of the
				// loop.
				c.close();
			}

		}
		bw.newLine();
		bw.write("]");
		bw.newLine();
		bw.write("}");
		bw.flush();
	}

	/**
	 * Writes the messages to the respective files
	 */
	private int exportMessages(final Result result, final String dataType,
			final ClientMessageStore store, final ProgressListener progressListener) {
		int size = 0;
		try {
			// If counting fails the listener gets onError, no file is opened and 0 is returned
			// without onComplete.
			size = store.getCount(false);
		} catch (MessageException e) {
			progressListener.onError(e);
			return 0;
		}
		progressListener.onProgress(0, size);

		log.debug(logTag, "Size is %d", size);
        File f = new File(result.getFile(dataType).getAbsolutePath());
        log.debug(logTag, "path to file is %s", f.getPath());
		BufferedWriter bw = null;

		try {
			// FileWriter creates or truncates the file, so any earlier export of the same dataType
			// is replaced.
			final FileWriter fw = new FileWriter(f.getAbsoluteFile());
			bw = new BufferedWriter(fw);
			writeMessages(bw, dataType, store, size, progressListener);
			bw.flush();
		} catch (IOException e) {
			log.error(logTag, "Yikes", e);
			progressListener.onError(e);
		} catch (MessageException e) {
			log.error(logTag, "Yikes", e);
			progressListener.onError(e);
		} finally {
			// closeQuietly also copes with bw still being null when the FileWriter constructor
			// threw.
			IOUtils.closeQuietly(bw);
		}
		// The count reported and returned is the store's count from before writing, not the number
		// of messages actually written.
		progressListener.onComplete(size);
		return size;
	}

	/**
	 * Saving the Settings Details as Json string to the settings.sync file
	 */
	private int exportSettingsDetails(final Result result, final String dataType,
								   final ClientMessageStore store, final ProgressListener progressListener, final Settings settings) {
		int size = 0;
		System.out.println("845845 frp, mctmessageutilexportsettingsdetails");
		try {
			// A null settings gives a size of 0; otherwise size is the length() of
			// settings.toJson(), which also becomes the total in progress callbacks.
			size = settings != null ? settings.toJson().length() : 0;

		} catch (Exception e) {
			progressListener.onError(e);
			return 0;
		}
		progressListener.onProgress(0, size);

		log.debug(logTag, "exportSettingsDetials : Size is %d", size);
		File f = new File(result.getFile(dataType).getAbsolutePath());
		log.debug(logTag, "exportSettingsDetials : path to file is %s", f.getPath());
		BufferedWriter bw = null;

		try {
			final FileWriter fw = new FileWriter(f.getAbsoluteFile());
			bw = new BufferedWriter(fw);
			// Content is written only for "settings.sync"; any other dataType leaves an empty file
			// and still reports completion.
			if (dataType.equals("settings.sync")) {
				log.debug(logTag, "exportSettingsDetials : Exporting Settings");
				try {
                    if (dataType.equals("settings.sync")) {
                        bw.newLine();
                        store.toJson(settingsStore.getSettingsMessage());
                        // The passed Settings' JSON follows a leading newline; any exception in
                        // this inner block is only logged, so the listener still receives
                        // onComplete(size).
                        bw.write(settings.toJson().toString());
                        progressListener.onProgress(1, size);
                    }
                    // everything good let's flush the writer
                    bw.flush();
                } catch (Exception e) {
                    log.error(logTag, "Exception while exporting settings : ", e );
                    e.printStackTrace();
                }
			}
            bw.flush();
		} catch (IOException e) {
			log.error(logTag, "Yikes", e);
			progressListener.onError(e);
		} catch (Exception e) {
			log.error(logTag, "Yikes", e);
			progressListener.onError(e);
		} finally {
			IOUtils.closeQuietly(bw);
		}
		progressListener.onComplete(size);
		return size;
	}

	public final void importCallLogs(final Result result, final ProgressListener progressListener,
			final CancelHandler cancelHandler) {
		importMessages(result, "calllogs.sync", callStore, progressListener, cancelHandler, 0);
	}

	/**
	 * Importing the Settings Metadata from the JsonObject and Setting them back to the Android Phone
	 */
	public final void importSettings(final Context context, final Result result, final ProgressListener progressListener,
											 final CancelHandler cancelHandler) {
		File file = null;
		SettingsMessageStore mss = this.settingsStore;
		log.debug(logTag, "importWSettingDetails: %s", "settings.sync");
		// Cancellation is checked once, before the file is opened, and reported as -1.
		if (cancelHandler.isCancelled()) {
			progressListener.onCancelled(-1);
			return;
		}

		String mmsPath = null;
		if ("mms.sync".equals("settings.sync")) {
			final File dirs = result.getAttachmentDirectory();
			if (dirs != null) {
				mmsPath = dirs.getAbsolutePath();
			}
		}
		// The file name is fixed as "settings.sync", whatever Result holds for other types.
		file = result.getFile("settings.sync");

		log.debug(logTag, "path to file is %s", file.getPath());

		BufferedReader br = null;
		String sCurrentLine = null;
		StringBuilder sb = new StringBuilder();

		try {
			// Lines are joined without separators; line breaks are only whitespace between JSON
			// tokens, so the parse result is unchanged.
			br = new BufferedReader(new FileReader(file.getAbsoluteFile()));
			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}

			JSONObject jsonObject = new JSONObject(sb.toString());
            Settings settings = new Settings(jsonObject);

            try {
                // Wallpaper failures are printed and swallowed, so the commit below still runs.
                WallpaperIO wallpaperIO = new WallpaperIO(context,settings.getWallpapers());
                wallpaperIO.apply(new WallpaperIO.OperationCallback(){
                    public void onCompleted(WallpaperIO.Operation operation) {
                        // nothing to do once the wallpaper has been applied
                    }
                });
            } catch(Exception ex) {
                ex.printStackTrace();
            }
			// Store the Settings in the Phone
			try {
				// A MessageException from the commit is passed to the listener.
				mss.commit();
			} catch (final MessageException e) {
				progressListener.onError(e);
			}

		} catch (FileNotFoundException e) {
			progressListener.onError(e);
		} catch (IOException e) {
			progressListener.onError(e);
		} catch (JSONException e) {
			progressListener.onError(e);
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	public final void importSms(final Result result, final ProgressListener progressListener, final CancelHandler cancelHandler) {
		importMessages(result, "sms.sync", smsStore, progressListener, cancelHandler, 0);
	}

	public final void importMms(final Result result, final ProgressListener progressListener,
			final CancelHandler cancelHandler) {
		importMessages(result, "mms.sync", mmsStore, progressListener, cancelHandler, 0);
	}

	/**
	 * If cancelled, the listener's cancel callback receives the number of
	 * messages that were not added, or -1 if cancelled before starting.
	 */
	private void importMessages(final Result result, final String dataType,
			final ClientMessageStore store, final ProgressListener progressListener,
			final CancelHandler cancelHandler, final int updateCount) {
		File file = null;
		log.debug(logTag, "importMessages: %s", dataType);
		// Cancelling before the file is read is reported as -1, which the listener contract keeps
		// apart from a count of unimported messages.
		if (cancelHandler.isCancelled()) {
			progressListener.onCancelled(-1);
			return;
		}

		String mmsPath = null;
		// Only MMS imports use an attachment directory; mmsPath stays null when Result has none.
		if ("mms.sync".equals(dataType)) {
			final File dirs = result.getAttachmentDirectory();
			if (dirs != null) {
				mmsPath = dirs.getAbsolutePath();
			}
		}
		file = result.getFile(dataType);

		log.debug(logTag, "path to file is %s", file.getPath());

		BufferedReader br = null;
		String sCurrentLine = null;
		StringBuilder sb = new StringBuilder();

		try {
			br = new BufferedReader(new FileReader(file.getAbsoluteFile()));
			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}
			JSONObject jsonObject = new JSONObject(sb.toString());
			// getJSONArray throws JSONException when "messages" is missing, which the outer catch
			// hands to onError without committing.
			JSONArray msgArray = jsonObject.getJSONArray("messages");
			if ("sms.sync".equals(dataType)) {
				smsCount = msgArray.length();
			} else if ("mms.sync".equals(dataType)) {
				mmsCount = msgArray.length();
			}

			int addedCount = 0;
			boolean cancelReported = false;
			for (int i = 0; i < msgArray.length(); i++) {
				final JSONObject object = msgArray.getJSONObject(i);
				// fromJson and getJSONObject run outside the per-message try, so a bad element
				// ends the whole import through the outer catch and the commit below is skipped.
				final Message message = store.fromJson(object);

				log.debug(logTag, "importMessages: %s %d message: %s %s", dataType, i,
						message.toString(), object.toString());
				if ("mms.sync".equals(dataType)) {
					final Vector<Attachment> attachements = message.getAttachments();
					for (final Attachment att : attachements) {
						final String location = att.getLocation();
						if (location != null) {
							log.debug(logTag, "importMessages: %s %d message att: %s", dataType, i, location);
							// Only the file name of the exported location is kept and placed under
							// mmsPath, e.g. "/a/b/part1.jpg" with directory "/x" becomes
							// "/x/part1.jpg".
							att.setLocation(mmsPath + "/" + new File(location).getName());
						}
					}
				}

				try {
					// fire events to the client
					if (cancelHandler.isCancelled()) {
						// The count is messages not added: with 10 in the file, updateCount 0 and
						// 4 added, the listener gets 6.
						progressListener.onCancelled(msgArray.length() + updateCount - addedCount);
						cancelReported = true;
						break;
					}
					log.debug(logTag, "importMessages: %s %d message progress: %d %d", dataType, i, i+1, msgArray.length());
					progressListener.onProgress(i + 1, msgArray.length());
					// only add the message if it doesnt exist (no guarantee
					// that the unique columns will actually be unique)

					if (store.findMatching(message, 0L).size() == 0) {
						store.addMessage(message);
						addedCount += 1;
						log.debug(logTag, "importMessages: %s %d message ADDED  count= %d", dataType, i, addedCount);
					}

				} catch (Exception e) {
					progressListener.onError(e);
				}
			}

			try {
                // commit is also called after a cancel break, so messages added before cancelling
                // are passed to the store's commit.
                store.commit();
            } catch (final MessageException e) {
                progressListener.onError(e);
                return;
            }

			// Returning here keeps onCancelled from being sent a second time below.
			if (cancelReported) {
				return;
			}

			// A cancel that arrives after the last message is still reported as a cancel, with the
			// same unadded count.
			if (cancelHandler.isCancelled()) {
				progressListener.onCancelled(msgArray.length() + updateCount - addedCount);
				return;
			}
			// The completion count is the number added, so duplicates that were skipped are not
			// included.
			progressListener.onComplete(addedCount);

		} catch (FileNotFoundException e) {
			progressListener.onError(e);
		} catch (IOException e) {
			progressListener.onError(e);
		} catch (JSONException e) {
			progressListener.onError(e);
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	/**
	 * Told how an export or import of one category goes: counts are of messages.
	 */
	public interface ProgressListener {

		/**
		 * current is 1-based during imports, and during exports it is the number of cursor rows
		 * read so far.
		 */
		void onProgress(int current, int total);

		void onError(Exception e);

		void onComplete(int count);

		/** count: the messages not imported, or -1 when cancelled before the file was read. */
		void onCancelled(int count);
	}

	/**
	 * Asked by an import whether it must stop.
	 */
	public interface CancelHandler {

		/**
		 * Polled before the file is read, before each message, and once more after the commit.
		 */
		boolean isCancelled();
	}
}
