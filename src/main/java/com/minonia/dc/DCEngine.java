package com.minonia.dc;

import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.containers.datacollector.Account;
import com.minonia.p2p.containers.datacollector.Application;
import com.minonia.p2p.containers.datacollector.Base;
import com.minonia.p2p.containers.datacollector.Content;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.DataCollectionProgress;
import com.minonia.p2p.containers.datacollector.DcColumnInfo;
import com.minonia.p2p.containers.datacollector.DcInterpreter;
import com.minonia.p2p.containers.datacollector.Device;
import com.minonia.p2p.containers.datacollector.Feedback;
import com.minonia.p2p.containers.datacollector.FunctionalDuration;
import com.minonia.p2p.containers.datacollector.IDataCollectionConstants;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.p2p.containers.datacollector.MergedDataCollectionProgress;
import com.minonia.p2p.containers.datacollector.NPValue;
import com.minonia.p2p.containers.datacollector.NPValues;
import com.minonia.p2p.containers.datacollector.Networking;
import com.minonia.p2p.containers.datacollector.OTG;
import com.minonia.p2p.containers.datacollector.Page;
import com.minonia.p2p.containers.datacollector.PageInteraction;
import com.minonia.p2p.containers.datacollector.Pages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles the general flow of getting the merged data collection, passing its tables to the native DC library and keeping track of the upload
 * progress.
 *
 */
public abstract class DCEngine
		implements
		IDataCollectionConstants {

	static final String TAG = DCEngine.class.getSimpleName();

	/**
	 * Default logging as {@link DCLogging}.
	 */
	protected final ILogging logger;

	/**
	 * Set by loadProgress() in upload(). Every saveProgress call writes this whole object,
	 * whichever half is being filled.
	 */
	MergedDataCollectionProgress collectionProgress;

	/**
	 * Construct an engine with a logging source
	 * 
	 * @param logging
	 */
	public DCEngine(ILogging logging) {
		logger = logging;
	}

	/**
	 * This method will retrieve the collection, load the progress, then upload the data collection data. Progress will be updated as process completes each article.
	 */
	public final void upload() {

		// Every table needs the native library. If it cannot be loaded or initialized, nothing is
		// uploaded and progress is not touched.
		if (isNativeLoaded()) {

			MergedCollection collection = getCollection();
			logger.info(TAG + " uploading merged collection");
			// Loaded before any table so that each table outcome is recorded into it and saved as
			// the upload goes.
			collectionProgress = loadProgress();
			collection.prepare();
			// Only the target collection adds the MCTDataCollection table. The source collection
			// skips it.
			uploadDataCollection(collection.getSource(), collectionProgress.getSource(), false);
			uploadDataCollection(collection.getTarget(), collectionProgress.getTarget(), true);
			this.setCollection(collection);
			this.saveProgress(collectionProgress);
			// The delay is passed to the native library only after both collections have added
			// their tables.
			applyDelay();
		}
		else {
			onLibraryMissing();
		}
	}

	/**
	 * Uploads every table of a single data collection and records the outcome of each table in the given progress. The data collection table
	 * itself is only uploaded when requested.
	 */
	private void uploadDataCollection(final DataCollection dataCollection, final DataCollectionProgress progress, final boolean addInstallation) {

		logger.info(TAG + " uploading data collection");
		logger.info(TAG + "uploading " + dataCollection.toString());

		// The collection itself is uploaded as a one-row table before its parts.
		if (addInstallation) {
			this.uploadBase(dataCollection, DataCollection.COLUMNS, "MCTDataCollection", progress);
		}

		this.uploadBase(dataCollection.getAccount(), Account.COLUMNS, "MCTAccount", progress);
		this.uploadBase(dataCollection.getApplication(), Application.COLUMNS, "MCTApplication", progress);
		this.uploadBase(dataCollection.getDevice(), Device.COLUMNS, "MCTDevice", progress);
		this.uploadBase(dataCollection.getNetworking(), Networking.COLUMNS, "MCTNetworking", progress);
		// Additional values are always sent, even when there are none. With no rows addTable
		// returns false, so MCTAdditional is recorded as failed.
		this.uploadAdditional(dataCollection.getNpValues(), progress);
		// An empty contents list is skipped entirely, and MCTContent keeps whatever progress it
		// had.
		this.uploadContents(dataCollection.getContents().getContentList(), Content.COLUMNS, "MCTContent", progress);
		this.uploadBase(dataCollection.getErrors().getError(), com.minonia.p2p.containers.datacollector.Error.COLUMNS, "MCTErrors", progress);
		this.uploadPages(dataCollection.getPages(), progress);

		this.uploadBase(dataCollection.getFunctionalDuration(), FunctionalDuration.COLUMNS, "MCTFunctionalDuration", progress);

		// Feedback and OTG tables are added only when these static flags are set. Otherwise their
		// progress entries are never written.
		if (DataCollection.FEEDBACK_ENABLED) {
			this.uploadBase(dataCollection.getFeedback(), Feedback.COLUMNS, "MCTUserFeedback", progress);
		}

		if (DataCollection.otgTransfer) {
			this.uploadBase(dataCollection.getOtg(), OTG.COLUMNS, "MCTOTG", progress);
		}

		// Saves once more after the last table of this collection.
		this.saveProgress(collectionProgress);

	}

	/**
	 * Method to upload a contents table.
	 * 
	 * @param contents
	 *            - All the content to be uploaded.
	 * @param columnInfos
	 *            - the DC column information.
	 * @param tableName
	 *            - the string name of the table.
	 * @param progress
	 *            - Counter for keeping track of progress made.
	 */
	private void uploadContents(final List<Content> contents, final DcColumnInfo[] columnInfos, final String tableName, final DataCollectionProgress progress) {

		// An empty list leaves progress for this table unchanged rather than marking it failed.
		if (!contents.isEmpty()) {
			boolean tableAdded;
			String schema = DcInterpreter.toSchema(columnInfos);
			StringBuilder sb = new StringBuilder();

			// All rows are joined into one string so the whole table goes through a single
			// addTable call.
			for (Content c : contents) {
				sb.append(DcInterpreter.baseToRow(c, columnInfos));
			}
			// A failed add is recorded as false, not skipped, so every attempted table ends with
			// an entry.
			tableAdded = addTable(tableName, schema, sb.toString());
			if (tableAdded) {
				progress.set(tableName, true);
			}
			else {
				progress.set(tableName, false);
			}
			// Progress is saved after every table, so outcomes recorded before an interruption are
			// kept.
			this.saveProgress(collectionProgress);
		}
	}

	/**
	 * Method for uploading the Additional Collections.
	 * 
	 * @param newValues
	 *            - namevalue pairs of data to be uploaded.
	 * @param progress
	 *            - progress indicator.
	 */
	private void uploadAdditional(final NPValues newValues, final DataCollectionProgress progress) {

		boolean tableAdded;
		String additionalSchema = DcInterpreter.toSchema(NPValues.COLUMNS);
		StringBuilder sb = new StringBuilder();
		// Each name-value pair becomes one row of the MCTAdditional table.
		for (NPValue value : newValues.getValues()) {
			sb.append(DcInterpreter.baseToRow(value, NPValues.COLUMNS));
		}
		tableAdded = addTable("MCTAdditional", additionalSchema, sb.toString());
		if (tableAdded) {
			progress.set("MCTAdditional", true);
		}
		else {
			progress.set("MCTAdditional", false);
		}
		this.saveProgress(collectionProgress);
	}

	/**
	 * Base method for adding a table. If the object is Base or extending Base, we can utilize this method.
	 * 
	 * @param base
	 *            - base object with data.
	 * @param columnInfos
	 *            - schema for passing back
	 * @param tableName
	 *            - table name.
	 * @param progress
	 *            - progress keeper.
	 */
	private void uploadBase(final Base base, final DcColumnInfo[] columnInfos, final String tableName, final DataCollectionProgress progress) {
		// A single object becomes a one-row table. Failure, including an empty row, is recorded as
		// false.
		boolean success = addTable(tableName, DcInterpreter.toSchema(columnInfos), DcInterpreter.baseToRow(base, columnInfos));
		if (success) {
			progress.set(tableName, true);
		}
		else {
			progress.set(tableName, false);
		}
		this.saveProgress(collectionProgress);
	}

	/**
	 * Method to upload lists of objects that extend {@link Base}. The advantage of this method is for uploading tables with multiple entries.
	 * 
	 * @param list
	 *            - list of objects to upload.
	 * @param columnInfos
	 *            - column info of structure.
	 * @param tableName
	 *            - table name.
	 * @param progress
	 *            - progress indicator.
	 */
	private void uploadBases(final ArrayList<Base> list, final DcColumnInfo[] columnInfos, final String tableName, final DataCollectionProgress progress) {

		// Same flow as uploadContents but for Base rows. An empty list records nothing.
		if (!list.isEmpty()) {
			boolean tableAdded;
			String schema = DcInterpreter.toSchema(columnInfos);
			StringBuilder sb = new StringBuilder();

			for (Base b : list) {
				sb.append(DcInterpreter.baseToRow(b, columnInfos));
			}
			tableAdded = addTable(tableName, schema, sb.toString());
			if (tableAdded) {
				progress.set(tableName, true);
			}
			else {
				progress.set(tableName, false);
			}
			this.saveProgress(collectionProgress);
		}
	}

	/**
	 * Similar to uploadContents(). Collects the pages and their interactions and uploads each as its own table.
	 * 
	 * @param pages
	 * @param progress
	 */
	private void uploadPages(final Pages pages, final DataCollectionProgress progress) {

		// Interactions from every page are flattened into one list. Row order follows the page
		// map's iteration order.
		ArrayList<Base> interactions = new ArrayList<Base>();
		ArrayList<Base> pageList = new ArrayList<Base>();
		for (Map.Entry p : pages.getPageMap().entrySet()) {
			pageList.add((Page) p.getValue());
			for (PageInteraction pi : ((Page) p.getValue()).getInteractions()) {
				interactions.add(pi);
			}

		}
		// Pages are added before interactions. Either table is skipped when its list is empty.
		uploadBases(pageList, Page.COLUMNS, "MCTPages", progress);
		uploadBases(interactions, PageInteraction.COLUMNS, "MCTPageInteractions", progress);
	}

	protected abstract void setCollection(MergedCollection collection);

	/**
	 * Saves a progress.
	 * 
	 * @param progress
	 */
	protected abstract void saveProgress(final MergedDataCollectionProgress progress);

	/**
	 * Adds the schema of the table if needed, then adds its data.
	 * 
	 * @param tableName
	 * @param schema
	 * @param data
	 * @return true - if the data was added. false - otherwise, also when the data is empty.
	 */
	protected abstract boolean addTable(final String tableName, final String schema, final String data);

	/**
	 * Loads and initializes the DC native library if needed.
	 * 
	 * @return true if the native library is initialized.
	 */
	public abstract boolean isNativeLoaded();

	/**
	 * Passes the configured delay to the native library.
	 */
	public abstract void applyDelay();

	/**
	 * Checks to see if the file exists to track progress and if not, it creates a new instance of {@link MergedDataCollectionProgress}.
	 * 
	 * @return the loaded or a new progress.
	 */
	protected abstract MergedDataCollectionProgress loadProgress();

	/**
	 * @return the merged collection to upload.
	 */
	protected abstract MergedCollection getCollection();

	/**
	 * Logging utility if the native library is missing.
	 */
	protected abstract void onLibraryMissing();

}
