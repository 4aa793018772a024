/*
 * Writes the contacts of a ContactExportVcardImpl to an XML file and hands that file back as an
 * InputStream. startExport must run first: it builds and opens the exporter and resets the
 * processed count, which exportToStream and getTotalCount then read. exportToStream writes an
 * item-list header carrying the exporter's count, one item element per record with a positive sync
 * id and non-null data, and the closing tag. It then closes the exporter in its finally block, so
 * each further export needs a new startExport.
 */
package com.vallevel.transfer.client;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.transfer.ITransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamProcessor {
	private static final boolean debugLogging = CoreConfig.DEBUG && false;
	private ContactExportVcard exporter;
	private Context context;
	private int processedCount = 0;
	private FileOutputStream outputStream;

	public StreamProcessor(Context context) {
		this.context = context;
	}

	public final void startExport(boolean bAll, int accountId)
			throws IOException {
		exporter = new ContactExportVcardImpl(context, bAll, accountId);
		exporter.open();
		processedCount = 0;
	}

	public final int getTotalCount() {
		int c = 0;
		if (exporter != null) {
			c = exporter.getCount();
		}

		// A negative count from the exporter is reported as 0, e.g. -1 gives 0; with no exporter
		// the result is also 0.
		return c >= 0 ? c : 0;
	}

	public final int getProcessedCount() {
		return processedCount;
	}

	public final InputStream exportToStream(ITransferListener listener,
			String filepath) {

		InputStream is = null;
		try {
			processedCount = 0;
			File outputXML = new File(filepath);
			if (outputXML.exists()) {
				outputXML.delete();
			}

			outputXML.getParentFile().mkdirs();
			outputStream = new FileOutputStream(outputXML.getAbsolutePath());

			outputStream
					.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
							.getBytes("UTF-8"));
			outputStream.write("<item-list count=\"".getBytes("UTF-8"));
			// If startExport has not run, exporter is null here, and the outer catch turns the
			// resulting exception into a null return.
			outputStream.write(String.valueOf(exporter.getCount()).getBytes("UTF-8"));
			outputStream.write("\">".getBytes("UTF-8"));

			// Tracks whether the closing tag still has to be written in the finally block. It
			// turns false only when an item with data is the last one, and a skipped item sets it
			// back. For example, items A with data then B without data leave it true, so the tag
			// is written once, after B.
			boolean bClose = true;
			try {
				int c = exporter.getCount();

				while (exporter.hasNext() == true) {
					exporter.moveToNext();
					long syncId = exporter.getSyncId();

					// Records without a positive sync id or without data are skipped: they advance
					// the exporter but not processedCount, and they send no progress.
					if (syncId > 0) {
						byte[] data = null;
						data = exporter.getData();
						if (data != null) {
							outputStream.write("<item id=\"".getBytes("UTF-8"));
							outputStream.write(String.valueOf(syncId).getBytes(
									"UTF-8"));
							outputStream.write("\"><![CDATA[".getBytes("UTF-8"));
							outputStream.write(data);
							outputStream.write("]]></item>".getBytes("UTF-8"));

							if (!exporter.hasNext()) {
								outputStream.write("</item-list>".getBytes("UTF-8"));
								bClose = false;
							}

							outputStream.flush();
						} else {
							if (debugLogging) {
								Log.d(CoreConfig.LOG_TAG,
										"StreamProcessor - process no data");
							}
							bClose = true;
							continue;
						}
					} else {
						if (debugLogging) {
							Log.d(CoreConfig.LOG_TAG,
									"StreamProcessor - process syncid is null");
						}
						bClose = true;
						continue;
					}

					if (listener != null) {
						// The index passed is the value before the increment, so the first item
						// reports 0.
						listener.onTransferProgress(processedCount, c);
					}
					processedCount++;
				}
			} catch (FileNotFoundException ex) {
				// Write errors are printed and passed on, so no stream is returned.
				ex.printStackTrace();
				throw ex;
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				if (bClose) {
					if (debugLogging) {
						Log.d(CoreConfig.LOG_TAG,
								"StreamProcessor - fillBuffer next id return false, we close the xml list");
					}

					outputStream.write("</item-list>".getBytes("UTF-8"));
					outputStream.flush();
				}

				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						// ignored
					}

				}
				exporter.close();
			}
			is = new FileInputStream(outputXML.getAbsolutePath());

			if (listener != null) {
				listener.onTransferComplete();
			}
		} catch (Exception ex) {
			is = null;
		}

		// Null on any failure, including a failed file open, a failed header write or a missing
		// exporter.
		return is;

	}

	public final void close() {
		if (debugLogging) {
			Log.d(CoreConfig.LOG_TAG, "StreamProcessor - close");
		}
		if (exporter != null) {
			exporter.close();
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				// ignored
			}

		}

	}
}
