/*
 * Parses the XML reply to a batched request through start, data and end callbacks, tracking the
 * open element in the inherited _current field. Each query element becomes a subclass-made
 * TRemoteQuery that keeps its first status code and, through the Etag response header, an entry in
 * the etags map keyed by query name. Closing a query files it in the queries map. After parsing,
 * saveResponse writes the etags to preferences and then calls the subclass's saveInDatabase.
 * initialize creates the preferences store and the etags map; without it, etags are skipped and
 * nothing reaches preferences.
 */
package com.vallevel.service.remoteaccess.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class BAbstractRequestBatchConnector extends
		BAbstractRequestOnMobileConnector {
	
	/**
	 * Shared by all instances; when true, each parse callback logs the tag or data it receives.
	 */
	protected static boolean verboseLogging = false;
	
    /**
     * Cached batch endpoint; getServiceUrl overwrites it when string parameters are set and
     * otherwise returns whatever it held before.
     */
    protected String batchUrl;
    /**
     * Query being filled between a query start tag and its end tag; null outside one.
     */
    protected TRemoteQuery currentQuery;
    /**
     * Finished queries keyed by their name attribute, recreated empty at each queries element; a
     * later query with the same name replaces the earlier one.
     */
    protected HashMap<String, TRemoteQuery> queries;
    /**
     * Etag header values keyed by query name, later written to preferences under that same key.
     */
    protected HashMap<String, String> etags;
    
    protected SharedPreferencesManager preferences = null;
    
    /**
	 * Initialize the parsing connector.
	 */
	@Override
	public void initialize() {
		Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - initialize");
		// The preference file is opened by name, so etags written here are read back through the
		// same field when a subclass builds its next request.
		preferences = new SharedPreferencesManager(this._context, "remoteaccessmanagerprefsfile");
		this.etags = new HashMap<String, String>();
		super.initialize();
	}
	
	/**
	 * Get the service URL.
	 */
	@Override
	public String getServiceUrl() {
		Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - getServiceUrl");
		// The URL is the first string parameter plus "/batch", e.g. a base of /api gives
		// /api/batch.
		if(_stringParameters != null)
			this.batchUrl = _stringParameters[0] + "/batch";
		return this.batchUrl;
	}
	
	/**
	 * Does the request require a basic authentication header.
	 */
	@Override
	protected boolean isBasicAuthenticationRequired() {
		Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - isBasicAuthenticationRequired return true");
		return true;
	}
	
	
	/**
	 * A start tag has been encountered during parsing <tag attribute=.....>
	 * 
	 * 
	 * @param a_Tag :
	 *            the tag name
	 * @param a_Attributes :
	 *            the tag attributes map
	 */
	@Override
	public void startElement(String a_Tag, Map<String, String> a_Attributes) {
		if (verboseLogging) Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - startElement - current: " + a_Tag);

		if (BAbstractRequestBatchConnector.BATCH_RESULT_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.BATCH_RESULT_ELEMENT;
		} else if (BAbstractRequestBatchConnector.QUERIES_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.QUERIES_ELEMENT;
			// A fresh map for each queries element, so results from an earlier reply do not carry
			// over.
			this.queries = new HashMap<String, TRemoteQuery>(2);
		} else if (BAbstractRequestBatchConnector.QUERY_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.QUERY_ELEMENT;
			this.currentQuery = createQuery();
			this.currentQuery.setName(a_Attributes.get(BAbstractRequestBatchConnector.NAME_ATTRIBUTE));
		} else if (BAbstractRequestBatchConnector.STATUS_ELEMENT
				.equalsIgnoreCase(a_Tag) && this.currentQuery != null && this.currentQuery.status == 0) {
			// Reached only while the current query's status is still 0, so the first status wins;
			// any later status tag falls through to the parent's startElement.
			_current = BAbstractRequestBatchConnector.STATUS_ELEMENT;
		}  else if (BAbstractRequestBatchConnector.RESPONSE_HEADERS_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.RESPONSE_HEADERS_ELEMENT;
		} else if (BAbstractRequestBatchConnector.RESPONSE_HEADER_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.RESPONSE_HEADER_ELEMENT;
 		} else if (BAbstractRequestBatchConnector.NAME_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.NAME_ELEMENT;
		} else if (BAbstractRequestBatchConnector.VALUE_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.VALUE_ELEMENT;
			// _fieldName is inherited state compared case-insensitively with Etag; on a match the
			// value's data goes to the etags map instead of the parent.
			if (BAbstractRequestBatchConnector.ETAG_HEADER
					.equalsIgnoreCase(_fieldName)) {
				_current = ETAG_HEADER;
			}
		} else if (BAbstractRequestBatchConnector.BODY_ELEMENT
				.equalsIgnoreCase(a_Tag)) {
			_current = BAbstractRequestBatchConnector.BODY_ELEMENT;
		} else {
			super.startElement(a_Tag, a_Attributes);
		}
	}

	/**
	 * We fetch some data
	 * 
	 * @param a_Data
	 */
	@Override
	public void dataElement(String a_Data) {
		if (verboseLogging) Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - dataElement - current: " + _current + " - a_Data: " + a_Data);

		// Data arriving with no open element is ignored.
		if (a_Data == null || _current == null) {
			return;
		}

		try {
			if (_current
					.equalsIgnoreCase(BAbstractRequestBatchConnector.STATUS_ELEMENT) && this.currentQuery != null && this.currentQuery.status == 0) {
				// A non-numeric status throws, is logged by the catch below and leaves status at
				// 0, so a later status element can still be taken.
				this.currentQuery.status = Integer.parseInt(a_Data);
			} else if (_current
					.equalsIgnoreCase(BAbstractRequestBatchConnector.ETAG_HEADER)) {
				// Empty etag text is not stored, so an earlier value for the same query in this
				// parse is kept.
				if(this.etags != null && !TextUtils.isEmpty(a_Data)){
					this.etags.put(this.currentQuery.name, a_Data);
				}
			} else {
				super.dataElement(a_Data);
			}
		} catch (Exception e) {
			Log.e(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - parseException:", e);
		}
	}

	/**
	 * A end tag has been encountered during parsing </tag>
	 * 
	 * @param a_Tag :
	 *            the tag name
	 */
	@Override
	public void endElement(String a_Tag) {
		if (verboseLogging) Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - endElement - current: " + a_Tag);

		if (a_Tag.equalsIgnoreCase(BAbstractRequestBatchConnector.QUERY_ELEMENT)) {
			// Closing a query files it under its name and clears _current, so data between queries
			// is dropped by the early return in dataElement.
			this.queries.put(this.currentQuery.name, this.currentQuery);
			this.currentQuery = null;
			_current = null;
		}  else {
			super.endElement(a_Tag);
		}
	}
    
    /**
     * Get the method for this request.
     */
    @Override
	public int getMethod() {
    	Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - getMethod");
    	return 1;
    }
    
    /**
     * The response should be parsed.
     */
    @Override
	public boolean hasResponseToParse(InputStream a_InputStream) {
    	Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - hasResponseToParse");
        // Every reply is parsed, whatever the stream holds.
        return true;
    }
	
	/**
	 * Save Etags in Preferences
	 * Save data in Database
	 * Set the response of the request.
	 */
    @Override
    public void saveResponse() {
    	Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - saveResponse");
    	// Only a reply without error is saved; _errorType is set to -1 here and passed on to
    	// setResponse.
    	if(!checkError()) {
	    	_errorType = -1;
	    	if(preferences != null){
	    		if(this.etags != null && !this.etags.isEmpty()){
					for (Map.Entry<String, String> param : this.etags.entrySet()){
						if (param != null && param.getKey() != null && param.getValue() != null){
							Log.d(CoreConfig.LOG_TAG, "BAbstractRequestBatchConnector - saveEtags param.getKey() " + param.getKey() + "param.getValue() " + param.getValue());
							preferences.putString(param.getKey(), param.getValue());
						}
					}
	    		}
	    		// Commits even when no etags were gathered.
	    		preferences.commit();
	    	}
			// Etags are already committed at this point, so anything the subclass removes from the
			// same file afterwards, etags included, stays removed.
			saveInDatabase();
	    	setResponse(0, "OK", _errorType);
    	}
    }
    
	/**
	 * Called at each query start tag to supply the subclass's query type.
	 */
	public abstract TRemoteQuery createQuery();
    /**
     * Called once per error-free reply, after the etags are committed.
     */
    public abstract void saveInDatabase();
    
    /**
     * Tag and header names, all matched case-insensitively; "name" serves both as the query
     * attribute and as the header name element.
     */
    private static String BATCH_RESULT_ELEMENT = "batch-result";
    private static String STATUS_ELEMENT = "status";
    private static String ETAG_HEADER = "Etag";
    private static String BODY_ELEMENT = "body";

 	private static String QUERIES_ELEMENT = "queries";
 	private static String QUERY_ELEMENT = "query";
    private static String NAME_ATTRIBUTE = "name";
    
 	private static String RESPONSE_HEADERS_ELEMENT = "response-headers";
 	private static String RESPONSE_HEADER_ELEMENT = "response-header";
 	private static String NAME_ELEMENT = "name";
 	private static String VALUE_ELEMENT = "value";
}
