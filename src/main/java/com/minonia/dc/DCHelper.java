/*
 * Implements the DC engine on top of the native DC library and app-private files. Static flags
 * make the library load and jniInitDC run once per process until initialization succeeds. Each
 * later check re-sends the logging level and client id. Upload progress is saved with Java
 * serialization to a private file and read back from it. Each table's schema is registered once,
 * and its native id is cached by table name so later data for that table reuses the id.
 */
package com.minonia.dc;

import static com.minonia.dc.DCNative.jniAddData;
import static com.minonia.dc.DCNative.jniAddSchema;
import static com.minonia.dc.DCNative.jniGetVersion;
import static com.minonia.dc.DCNative.jniInitDC;
import static com.minonia.dc.DCNative.jniSetClientId;
import static com.minonia.dc.DCNative.jniSetDelay;
import static com.minonia.dc.DCNative.jniSetLoggingLevel;
import static com.minonia.dc.DCNative.loadLibrary;

import android.content.Context;

import com.minonia.p2p.containers.datacollector.IDataCollectionConstants;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.MergedDataCollectionProgress;
import com.minonia.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class DCHelper
		extends DCEngine
		implements
		IDataCollectionConstants {
	/**
	 * These flags are static and shared by all instances, so after one instance initializes
	 * successfully, later instances skip jniInitDC.
	 */
	static boolean libraryLoaded;
	static boolean initialized;
	/**
	 * The file names come from the class simple names with a ".dat" suffix.
	 */
	static String PROGRESS_FILE_NAME = MergedDataCollectionProgress.class.getSimpleName() + ".dat";
	static String COLLECTION_FILE_NAME = MergedCollection.class.getSimpleName() + ".dat";

	static int DEFAULT_DELAY = 0;
	
	static int DEFAULT_LOGGING_LEVEL = 0;

	MergedCollection collection;
	final Context context;
	final int delaySeconds;
	final int loggingLevel;
	final String clientId;

	private final String ownerId;

	private final String sourceId;

	private final String targetId;

	/**
	 * Only successful schema ids are stored here, so a table whose jniAddSchema returned -1 is
	 * registered again on its next addTable call.
	 */
	HashMap<String, Integer> tableIds = new HashMap<String, Integer>();

	private DCHelper(final Context context,
			final Log logger,
			final String clientId,
			final MergedCollection collection,
			final String ownerId,
			final String sourceId,
			final String targetId,
			final int delay,
			final int level) {
		super(new DCLogging(logger));
		this.clientId = clientId;
		this.collection = collection;
		this.context = context;
		this.ownerId = ownerId;
		this.sourceId = sourceId;
		this.targetId = targetId;

		// Tags the two sides of the merged collection with their roles before any upload reads
		// them.
		collection.getSource().setRole("source");
		collection.getTarget().setRole("target");
		// Sets the source's opco from its own "opco" entry.
		collection.getSource().setOpco(collection.getSource().get("opco"));
		delaySeconds = delay;
		loggingLevel = level;
	}

	public DCHelper(final Context context,
			final Log logger,
			final String clientId,
			final MergedCollection collection,
			final String ownerId,
			final String sourceId,
			final String targetId) {

		// Uses a delay of 0 seconds and a logging level of 0.
		this(context, logger, clientId, collection, ownerId, sourceId, targetId, DEFAULT_DELAY, DEFAULT_LOGGING_LEVEL);

	}

	@Override
	public final boolean isNativeLoaded() {

		if (!initialized) {

			if (!libraryLoaded) {

				loadLibrary("dc");

			}

			String filesPath = context.getFilesDir().getPath() + "/"; // gets the path of where the files will be stored
			// A non-zero return leaves initialized false, so the next call tries jniInitDC again.
			initialized = (0 == jniInitDC(filesPath)); // check if the initialization is ok

		}

		// Runs on every successful check, not only the first, so the level and client id are
		// pushed before each upload.
		if (initialized) {
			jniSetLoggingLevel(loggingLevel);
			jniSetClientId(clientId);

			String API_VER;
			API_VER = jniGetVersion(); // returns the version number as a string
			logger.info("JNI Version " + API_VER);
		}
		return initialized;
	}

	@Override
	public final void applyDelay() {
		logger.debug("jniSetDelay is (seconds) : " + String.valueOf(delaySeconds));
		jniSetDelay(delaySeconds); // sets the delay in seconds
	}

	@Override
	protected final MergedDataCollectionProgress loadProgress() {
		MergedDataCollectionProgress progress = null;
		try {
			FileInputStream fis = context.openFileInput(PROGRESS_FILE_NAME);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				progress = (MergedDataCollectionProgress) ois.readObject();
			}
			finally {
				fis.close();
			}

		}
		catch (FileNotFoundException e) {

		}
		catch (ClassNotFoundException e) {

		}
		catch (OptionalDataException e) {

		}
		catch (StreamCorruptedException e) {

		}
		catch (IOException e) {

		}
		// A missing file, or any read or deserialization failure, gives a fresh progress object,
		// so callers never receive null.
		return (null == progress) ? new MergedDataCollectionProgress() : progress;
	}

	@Override
	protected final void saveProgress(final MergedDataCollectionProgress progress) {
		FileOutputStream fileOut;
		try {
			// Mode 0 is Context.MODE_PRIVATE, so each save replaces the whole file with the
			// current progress; write errors are ignored.
			fileOut = context.openFileOutput(PROGRESS_FILE_NAME, 0);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fileOut);
				oos.writeObject(progress);
				oos.flush();
				oos.close();
			}
			finally {
				fileOut.close();
				fileOut.flush();
			}
		}
		catch (FileNotFoundException e) {
		}
		catch (IOException e) {
		}
	}

	@Override
	protected final void setCollection(final MergedCollection collection) {
		this.collection = collection;
	}

	@Override
	protected final MergedCollection getCollection() {
		return collection;
	}

	@Override
	protected final void onLibraryMissing() {
		logger.error("Cannot load native DC library");
	}

	/**
	 * Null or empty data returns false without any native call. For example, the first
	 * "MCTAccount" call registers the schema and caches its id, say 3, then calls jniAddData(3,
	 * data); later calls reuse id 3. The result is true only when jniAddData returns 0.
	 */
	@Override
	protected final boolean addTable(final String tableName, final String schema, final String data) {
		boolean result = false;
		int tid;
		if (null != data && 0 != data.length()) {
			if (tableIds.containsKey(tableName)) {
				tid = tableIds.get(tableName);
			}
			else {
				tid = jniAddSchema(schema, tableName, ownerId, sourceId, targetId, 5);
				if (-1 == tid) {
					logger.info("Table failed for " + tableName + " with code " + String.valueOf(tid));
				}
				else {
					tableIds.put(tableName, tid);
					logger.info("Table added " + tableName + " with schema " + schema);
				}
			}
			// Here -1 can only come from a schema registration that just failed, because cached
			// ids are never -1.
			if (-1 == tid) {
				logger.error("Schema addition for table " + tableName + " with schema " + schema);
			}
			else {
				result = (0 == jniAddData(tid, data));
			}
			if (result) {
				logger.debug("data addition successful for " + data);
			}
			else {
				logger.error("data addition failed for " + data);
			}
		}
		else {
			logger.debug("DC Data is empty for table " + tableName);
		}
		return result;
	}
}
