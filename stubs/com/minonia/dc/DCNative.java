package com.minonia.dc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native data collection library libdc.so (System.loadLibrary("dc")) and the
 * jni* entry points that DCHelper calls: it keeps the library names, settings, schemas and rows it
 * is handed, so they can be read back.
 */
public final class DCNative {

	public static final List<String> loadedLibraries = new ArrayList<String>();
	public static String filesDir;
	public static String clientId;
	public static int delaySeconds;
	public static int loggingLevel;
	/** Table names by table id. */
	public static final List<String> tableNames = new ArrayList<String>();
	/** Schemas by table name. */
	public static final Map<String, String> schemas = new LinkedHashMap<String, String>();
	/** The data handed for each table, one entry per call, by table name. */
	public static final Map<String, List<String>> data = new LinkedHashMap<String, List<String>>();

	private DCNative() {
	}

	static synchronized void loadLibrary(final String name) {
		loadedLibraries.add(name);
	}

	static synchronized int jniInitDC(final String filesDir) {
		DCNative.filesDir = filesDir;
		return 0;
	}

	static synchronized int jniSetDelay(final int delay) {
		delaySeconds = delay;
		return 0;
	}

	static synchronized int jniSetClientId(final String clientId) {
		DCNative.clientId = clientId;
		return 0;
	}

	static synchronized void jniSetLoggingLevel(final int newLevel) {
		loggingLevel = newLevel;
	}

	static String jniGetVersion() {
		return "stand-in";
	}

	/** Registers a table and gives its id; the owner, agent, version and options are not kept. */
	static synchronized int jniAddSchema(final String schema, final String tableName, final String owner, final String agent,
			final String version, final int options) {
		tableNames.add(tableName);
		schemas.put(tableName, schema);
		if (!data.containsKey(tableName)) {
			data.put(tableName, new ArrayList<String>());
		}
		return tableNames.size() - 1;
	}

	/** Keeps the rows for the table; -1 for an unknown table id. */
	static synchronized int jniAddData(final int tableId, final String rows) {
		if (tableId < 0 || tableId >= tableNames.size()) {
			return -1;
		}
		data.get(tableNames.get(tableId)).add(rows);
		return 0;
	}

	/** Forgets everything handed so far. */
	public static synchronized void reset() {
		loadedLibraries.clear();
		filesDir = null;
		clientId = null;
		delaySeconds = 0;
		loggingLevel = 0;
		tableNames.clear();
		schemas.clear();
		data.clear();
	}
}
