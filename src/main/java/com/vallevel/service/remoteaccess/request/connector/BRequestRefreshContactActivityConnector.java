/*
 * Builds one batched request holding three period queries and a contact-icon query, then reads the
 * reply and records the results in preferences. getInputStreamBody turns string parameters 1 to 4
 * into four JSON sub-requests, adding If-None-Match from etags the parent stored under each query
 * name. While parsing, a Content-Range header gives the current query its total, modificationDate
 * elements set dates, and each icon element adds a TContactResponse to the responses list.
 * saveInDatabase then writes each query's date and total according to its status code, followed by
 * numbered icon entries.
 */
package com.vallevel.service.remoteaccess.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.remoteaccess.RemoteAccessManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BRequestRefreshContactActivityConnector extends BAbstractRequestBatchConnector {
	
	/**
	 * Separate from the parent's flag, so this class's callbacks can be logged on their own.
	 */
	protected static boolean verboseLogging2 = false; 
	
	@Override
	public final TRemoteQuery createQuery() {
		// Every query this connector parses is a TContactActivityRemoteQuery, which the casts in
		// dataElement and saveInDatabase rely on.
		return new TContactActivityRemoteQuery();
	}
	
	/**
	 * Initialize the parsing connector.
	 */
	@Override
	public void initialize() {
		Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - initialize");
		super.initialize();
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
		if (verboseLogging2) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - startElement - current: " + a_Tag);

		if ("value"
				.equalsIgnoreCase(a_Tag)) {
			_current = "value";
			// A value for the Content-Range header is handled here; any other value goes to the
			// parent, which handles Etag and plain values.
			if (BRequestRefreshContactActivityConnector.contentRangeHeader
					.equalsIgnoreCase(_fieldName)) {
				_current = BRequestRefreshContactActivityConnector.contentRangeHeader;
			} else {
				super.startElement(a_Tag, a_Attributes);
			}
		} else if (BRequestRefreshContactActivityConnector.contactElement
				.equalsIgnoreCase(a_Tag)) {
			_current = BRequestRefreshContactActivityConnector.contactElement;
			// Each contact starts a new response, but it joins the responses list only when an
			// icon element follows.
			currentResponse = new TContactResponse();
		}  else if (BRequestRefreshContactActivityConnector.modificationDateElement
				.equalsIgnoreCase(a_Tag)) {
			_current = BRequestRefreshContactActivityConnector.modificationDateElement;
 		} else if (BRequestRefreshContactActivityConnector.iconElement
				.equalsIgnoreCase(a_Tag)) {
 			_current = BRequestRefreshContactActivityConnector.iconElement;
 			if(a_Attributes != null && currentResponse != null){
 				// directUri and etag come from the icon tag's attributes; a missing attribute
 				// gives null.
 				currentResponse.directUri = a_Attributes.get(directUriAttribute);
 				currentResponse.etag = a_Attributes.get("etag");
 				// The list keeps this same object, so a modificationDate read after the icon still
 				// updates the stored entry.
 				responses.add(currentResponse);
 			}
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
		if (verboseLogging2) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - dataElement - current: " + _current + " - a_Data: " + a_Data);

		if (a_Data == null || _current == null) {
			return;
		}

		try {
			if (_current
					.equalsIgnoreCase(BRequestRefreshContactActivityConnector.contentRangeHeader)) {
				if(!TextUtils.isEmpty(a_Data)){
					// The total after the slash is kept, e.g. 0-0/42 gives index 3 and stores 42;
					// a slash at position 0 or no slash at all is logged and skipped.
					int index = a_Data.indexOf("/");
					if(index > 0){
						String snumber = a_Data.substring(index+1);
						// A non-numeric total throws in Integer.valueOf and is logged by the catch
						// below, leaving contentRange unchanged.
						if(!TextUtils.isEmpty(snumber)){						
							((TContactActivityRemoteQuery)currentQuery).contentRange = Integer.valueOf(snumber);
						}else{
							Log.e(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - CONTENT_RANGE_ELEMENT empty no value for content range");
						}					
					}else{
						Log.e(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - CONTENT_RANGE_ELEMENT empty no /");
					}
				}else{
					Log.e(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - CONTENT_RANGE_ELEMENT empty");
				}
			}  else if (_current
					.equalsIgnoreCase(BRequestRefreshContactActivityConnector.modificationDateElement)) {
				_current = BRequestRefreshContactActivityConnector.modificationDateElement;
				// The same date goes to the current contact and the current query; a later date in
				// the same query overwrites the query's value.
				if(currentResponse != null){
					currentResponse.modificationDate = a_Data;
				}
				if(currentQuery != null){
					((TContactActivityRemoteQuery)currentQuery).modificationDate = a_Data;
				}
			} else {
				super.dataElement(a_Data);
			}
		} catch (Exception e) {
			Log.e(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - parseException:", e);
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
		if (verboseLogging2) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - endElement - current: " + a_Tag);
		super.endElement(a_Tag);
	}
    
    @Override
	public InputStream getInputStreamBody() {
    	// String parameter 1 is the resource URI, 2 to 4 are date filters for the three period
    	// queries, and 4 also filters the icon query, so at least five parameters are needed.
    	StringBuilder body = new StringBuilder();
    	
    	//for getting the latest modification date and content range of each period
    	body.append("[{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD1 + "\",\"batchSequenceNumber\":0," +
    			"\"uri\":\"" + buildQueryUri(this._stringParameters[2]) + "\"," +
    			"\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" 
    			+ getIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_PERIOD1) + "]}");
    	// Each sub-request asks for JSON and carries If-None-Match only when an etag is stored;
    	// the first has sequence number 0 and the others 1.
    	body.append("," +
    			"{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD2  + "\",\"batchSequenceNumber\":1," +
    			"\"uri\":\"" + buildQueryUri(this._stringParameters[3]) + "\"," +
    			"\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" 
    			+ getIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_PERIOD2) + "]}");
    	body.append("," +
    			"{\"name\":\"" + RemoteAccessManager.QRETRIEVE_PERIOD3 + "\",\"batchSequenceNumber\":1," +
    			"\"uri\":\"" + buildQueryUri(this._stringParameters[4]) + "\"," +
    			"\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" 
    			+ getIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_PERIOD3) + "]}");
    	//for getting the icon uri for contacts
    	body.append("," +
    			"{\"name\":\"" + RemoteAccessManager.QRETRIEVE_6 + "\",\"batchSequenceNumber\":1," +
    			"\"uri\":\"" + getQueryIcon(this._stringParameters[4]) + "\"," +
    			"\"method\":\"GET\",\"body\":\"\",\"params\":{},\"headers\":[{\"name\":\"Accept\",\"value\":\"application/json\"}" 
    			+ getIfNoneMatchHeader(RemoteAccessManager.QRETRIEVE_6) + "]}");
    	
    	// Closes the JSON array of four sub-requests.
    	body.append("]");
    	
    	
    	
    	String postParam = "batch=";
    	try {
			// The whole array is URL-encoded as UTF-8 into one batch form field; if encoding
			// failed, only batch= would be sent.
			postParam += URLEncoder.encode(body.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - getInputStreamBody - body : " + postParam);
		}
		
		
		// URL-encoded text is plain ASCII, so the default charset used by getBytes does not alter
		// it.
		ByteArrayInputStream bais = new ByteArrayInputStream(postParam.getBytes());
		Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - getInputStreamBody - body : " + body.toString());
		return bais;
    }
    
	/**
	 * Returns a comma-led JSON object so it can follow the Accept header inside the headers array,
	 * e.g. a stored etag abc gives ,{"name":"If-None-Match","value":"abc"}; with no preferences or
	 * no stored value it returns an empty string and no header is added.
	 */
	private String getIfNoneMatchHeader(String query) {
		if(preferences != null){
			StringBuilder header = new StringBuilder();
			String etag = preferences.getString(query, "");
			if(!TextUtils.isEmpty(etag)){
				header.append(",{\"name\":\"If-None-Match\",\"value\":\"").append(etag).append("\"}");
				return header.toString();
			}
		}
		return "";		
	}
    
    /**
     * Filters for items not in trash, modified on or after datefilter and having an icon, asking
     * for range 0-1 and only the icon and modificationDate fields. The operators go through the
     * single-argument URLEncoder.encode, while datefilter is appended as given.
     */
    private Object getQueryIcon(String datefilter) {
    	if(CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - getQueryIcon - dateFilter : " + datefilter);
		return this._stringParameters[1] + "?output=json&filter=inTrash" + URLEncoder.encode(" EQ ") + "false" + URLEncoder.encode(" AND ") + "modificationDate" + URLEncoder.encode(" GTE ") + datefilter + 
				URLEncoder.encode(" AND ") + "icon" + URLEncoder.encode(" IS NOT NULL ") + "&range=0-1&fields=" + URLEncoder.encode("icon,modificationDate") + "&order!=" + "modificationDate";
	}

	/**
	 * Same filter without the icon clause, asking for range 0-0 and only the uri field;
	 * dataElement takes the total from the reply's Content-Range header.
	 */
	private Object buildQueryUri(String datefilter) {
    	if(CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - getQueryUri - dateFilter : " + datefilter);
		return this._stringParameters[1] + "?output=json&filter=inTrash" + URLEncoder.encode(" EQ ") + "false" + URLEncoder.encode(" AND ") + "modificationDate" + URLEncoder.encode(" GTE ") + datefilter + "&range=0-0&fields=uri&order!=" + "modificationDate";
	}

    /**
	 * Save data in Database
	 * Set the response of the request.
	 */
    @Override
    public final void saveInDatabase() {
		// Writes to preferences: for each query, status 200 stores date and total under its name
		// plus a suffix, 304 keeps what was stored, and any other status, including 0 when none
		// was parsed, removes both.
		Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - saveInDatabase");
		if(preferences != null){
    		if(this.queries != null && !this.queries.isEmpty()){
    			for (Map.Entry<String, TRemoteQuery> param : this.queries.entrySet()){
    				if (param != null && param.getKey() != null && param.getValue() != null){
    					TContactActivityRemoteQuery item = (TContactActivityRemoteQuery) param.getValue();
    					if(item != null){
    						if(item.status == 200){ 								
    							preferences.putString(param.getKey() + RemoteAccessManager.PREF_DATE, item.modificationDate);
    							preferences.putInt(param.getKey() + RemoteAccessManager.PREF_CONTENTRANGE, item.contentRange);
    							if(CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - saveInDatabase param.getKey() " + param.getKey() + " Date: " + item.modificationDate + " ContentRange: " + item.contentRange);
    						}else if(item.status == 304){
    							if(CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - saveInDatabase param.getKey() " + param.getKey() + " not modified");
    						}else{
    							Log.e(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - saveInDatabase failed item status : "  + item.status);
    							preferences.remove(param.getKey() + RemoteAccessManager.PREF_DATE);
    							preferences.remove(param.getKey() + RemoteAccessManager.PREF_CONTENTRANGE);
    						}
    					}else{
    						Log.e(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - saveInDatabase invalid item");
    					}
    				}
    			}
    			// Icon entries are numbered from 1 in list order, e.g. the second response goes
    			// under QRETRIEVE_6 plus PREF_ICONURI plus 2; they are written only when at least
    			// one query was parsed.
    			if(responses != null && !responses.isEmpty()){
    				String log;
    				int i = 1;
    				for (TContactResponse param : responses){
						preferences.putString(RemoteAccessManager.QRETRIEVE_6 + RemoteAccessManager.PREF_ICONURI + i, param.directUri);
						preferences.putString(RemoteAccessManager.QRETRIEVE_6 + RemoteAccessManager.PREF_DATE + i, param.modificationDate);
						preferences.putString(RemoteAccessManager.QRETRIEVE_6 + RemoteAccessManager.PREF_ICONETAG + i, param.etag);
						log = " IconUri: " + param.directUri + " Date :" + param.modificationDate + " IconEtag: " + param.etag;
						i++;
						if(CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG, "BRequestRefreshContactActivityConnector - " + log);
    				}
    			}
    		}else{
    			// With no parsed queries the whole preference file is cleared, including the etags
    			// saveResponse committed just before.
    			preferences.clear();
    		}
			// One commit covers the query values and icon entries, or the clear.
			preferences.commit();
    	}
	}
    
    /**
     * Contact being read; replaced at each contact tag.
     */
    private TContactResponse currentResponse;
    /**
     * Icon responses in the order their icon tags were read, filled during parsing and written out
     * by saveInDatabase.
     */
    private List<TContactResponse> responses = new ArrayList<TContactResponse>();
	
    /**
     * Header and element names, matched case-insensitively; directUriAttribute and the literal
     * etag are read from icon tags.
     */
    protected static String contentRangeHeader = "Content-Range";
    protected static String iconElement = "icon";    
    protected static String contactElement = "contact";    
    protected static String modificationDateElement = "modificationDate";
    protected static String directUriAttribute = "direct-uri";
}
