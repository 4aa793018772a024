/*
 * Builds one batch request that asks a server for several storage URIs, then parses the XML reply
 * and keeps the URIs it finds in shared preferences. getInputStreamBody turns the path suffixes in
 * _stringParameters, plus an optional address book URI from _bundleParameter, into a URL-encoded
 * JSON array. That array is sent as the batch form field to the base URL plus /batch. During
 * parsing, startElement, dataElement and endElement share _current, currentQuery and
 * currentService. Each query element becomes an entry in queriesByName, each body element an entry
 * in servicesById, and each recognised leaf tag copies its uri attribute into one of the URL
 * fields, which saveResponse persists afterwards.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BRequestGetDataUriConnector extends BAbstractRequestOnMobileConnector {

	// selects the alternate request method when set
	private static boolean useAltMethod = false;
	
	public BRequestGetDataUriConnector() {
		super();
	}
	
	/**
	 * Basic authentication is requested for every call, whatever the parameters hold.
	 */
	@Override
	protected boolean isBasicAuthenticationRequired() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - isBasicAuthenticationRequired return true");
		return true;
	}
	
	/*
	 * 0 = urlbase
	 * 1 = suffix sms
	 * 2 = suffix mms
	 * 3 = suffix callog
	 * 4 = suffix filer
	 */
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	/**
	 * Appends /batch to the base URL in _stringParameters[0], so a base of B becomes B/batch. When
	 * no parameters were set, _serviceUrl is returned unchanged, holding whatever value it had
	 * before, possibly null.
	 */
	@Override
	public String getServiceUrl() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - getServiceUrl");
		
		if (_stringParameters != null)
			_serviceUrl = _stringParameters[0] + "/batch";
					
		return _serviceUrl;
	}
	
	/**
	 * The map is left untouched; the request content comes from getInputStreamBody.
	 */
	@Override
	public void getRequestParameters(Map<String, String> a_parameters) {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - getRequestParameters");
	}
	
	/**
	 * Saves only when checkError() reports no error; otherwise nothing is stored and no response
	 * is set here.
	 */
	@Override
	public void saveResponse() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - saveResponse");
		_errorType = 0;
		if (!checkError()) {
			_errorType = -1;
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - saveInDatabase");
			
			// Each URL is written only when non-empty, so a URL missing from this reply leaves the
			// value stored by an earlier run in place.
			SharedPreferencesManager manager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
			
			if (!TextUtils.isEmpty(smsUrl)) {
				manager.putString("preffullurlsms", smsUrl);
			}
			if (!TextUtils.isEmpty(mmsUrl)) {
				manager.putString("preffullurlmms", mmsUrl);
			}
			if (!TextUtils.isEmpty(callLogUrl)) {
				manager.putString("preffullurlcalllog", callLogUrl);
			}
			if (!TextUtils.isEmpty(albumRootUrl)) {
				manager.putString("preffullurlalbumroot", albumRootUrl);
			}
			if (!TextUtils.isEmpty(aggContactsUrl)) {
				manager.putString("preffullurladdressbookaggcontacts", aggContactsUrl);
			}
			if (!TextUtils.isEmpty(combinedListUrl)) {
				manager.putString("preffullurladdressbookcombinedlist", combinedListUrl);
			}
			if (!TextUtils.isEmpty(contactsUrl)) {
				manager.putString("preffullurladdressbookcontacts", contactsUrl);
			}
			if (!TextUtils.isEmpty(groupsUrl)) {
				manager.putString("preffullurladdressbookgroups", groupsUrl);
			}

			// The puts are committed in one step, after every key has been set.
			manager.commit();
			
			setResponse(0, "OK", _errorType);
		}
	}
	
	/**
	 * Returns 1 unless the static useAltMethod flag is set, in which case it returns 4; because
	 * the flag is static, it is shared by every instance of this class.
	 */
	@Override
	public int getMethod() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - getMethod");
		return useAltMethod ? 4 : 1;
	}
	
	/**
	 * Records the current tag in _current so dataElement knows what text it receives. queries
	 * starts fresh maps, query opens a TRemoteQuery named by its name attribute, and body opens a
	 * TRemoteService. Store tags then set that service's storeName and storeType, and leaf tags
	 * fill its etag and uri and copy the uri into the matching URL field; unknown tags go to the
	 * superclass.
	 */
	@Override
	public void startElement(String a_Current, Map<String, String> a_Attributes) {
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - startElement - current: " + a_Current);
		if ("batch-result".equalsIgnoreCase(a_Current)) {
			_current = "batch-result";
		} else if("queries".equalsIgnoreCase(a_Current)) {
			_current = "queries";			
			// The maps are recreated on each queries element, so a second queries block drops
			// entries collected from the first.
			queriesByName = new HashMap<String, TRemoteQuery>(3);
			servicesById = new HashMap<Integer, TRemoteService>(3);
		} else if("query".equalsIgnoreCase(a_Current)) {
			_current = "query";
			currentQuery = new TRemoteQuery(this);
			currentQuery.name = a_Attributes.get("name");			
		} else if("status".equalsIgnoreCase(a_Current)) {
			_current = "status";
		} else if("response-headers".equalsIgnoreCase(a_Current)) {
			_current = "response-headers";
		} else if("response-header".equalsIgnoreCase(a_Current)) {
			_current = "response-header";
		} else if("name".equalsIgnoreCase(a_Current)) {
			_current = "name";
		} else if("value".equalsIgnoreCase(a_Current)) {
			_current = "value";
		} else if("body".equalsIgnoreCase(a_Current)) {
			_current = "body";
			// Store and leaf tags below dereference currentService, so they must appear inside a
			// body element; before the first body and after each body closes it is null.
			currentService = new TRemoteService(this);
		} else if ("smsStore".equalsIgnoreCase(a_Current)) {
			_current = "smsStore";
			currentService.storeName = _current;
			// storeType doubles as the key in servicesById: sms stores use 0, call log 1, mms 2
			// and filer 3.
			currentService.storeType = 0;
		} else if ("sms".equalsIgnoreCase(a_Current)) {
			_current = "sms";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			// If several sms elements arrive, the last uri wins, and a missing uri attribute sets
			// the field to null, which saveResponse then skips.
			smsUrl = currentService.uri;
		} else if("mmsStore".equalsIgnoreCase(a_Current)) {
			_current = "mmsStore";
			currentService.storeName = _current;
			currentService.storeType = 2;
		} else if("mms".equalsIgnoreCase(a_Current)) {
			_current = "mms";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			mmsUrl = currentService.uri;
		} else if("callLogStore".equalsIgnoreCase(a_Current)) {
			_current = "callLogStore";
			currentService.storeName = _current;
			currentService.storeType = 1;
		} else if("callLogs".equalsIgnoreCase(a_Current)) {
			_current = "callLogs";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			callLogUrl = currentService.uri;
		} else if("filer".equalsIgnoreCase(a_Current)) {
			_current = "filer";
			currentService.storeName = _current;
			currentService.storeType = 3;
		} else if("albumRootFolder".equalsIgnoreCase(a_Current)) {
			_current = "albumRootFolder";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			albumRootUrl = currentService.uri;
		}else if("aggContacts".equalsIgnoreCase(a_Current)) {
			_current = "aggContacts";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			aggContactsUrl = currentService.uri;
		}else if("combinedList".equalsIgnoreCase(a_Current)) {
			_current = "combinedList";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			combinedListUrl = currentService.uri;
		}else if("contacts".equalsIgnoreCase(a_Current)) {
			_current = "contacts";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			contactsUrl = currentService.uri;
		}else if("groups".equalsIgnoreCase(a_Current)) {
			_current = "groups";
			currentService.etag = a_Attributes.get("etag");
			currentService.uri = a_Attributes.get("uri");
			groupsUrl = currentService.uri;
		} else {
			super.startElement(a_Current, a_Attributes);
		}
	}
	
	/**
	 * Only text under status is handled here, parsed as the query's integer status: text 200 sets
	 * currentQuery.status to 200. Non-numeric text throws NumberFormatException, which is caught
	 * and logged, leaving status unchanged. Status text outside a query and any exception from the
	 * superclass path end in the same catch.
	 */
	@Override
	public void dataElement(String a_Data) {
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - dataElement - current: " + _current + " - a_Data: " + a_Data);
		if(a_Data != null && _current != null) {
			try {
				if(_current.equalsIgnoreCase("status")) {
					currentQuery.status = Integer.parseInt(a_Data);
				} else {
					super.dataElement(a_Data);
				}
			} catch (Exception e) {
				Log.e(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - dataElement:", e);
			}
		}
	}
	
	/**
	 * Closing query files currentQuery under its name, and closing body files currentService under
	 * its storeType; a repeated name or storeType replaces the earlier entry. _current is cleared
	 * so trailing text is not attributed to the closed element.
	 */
	@Override
	public void endElement(String a_Current) {
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - endElement - current: " + a_Current);
		if (a_Current.equalsIgnoreCase("query")) {
			queriesByName.put(currentQuery.name, currentQuery);
			currentQuery = null;
			_current = null;
		} else if (a_Current.equalsIgnoreCase("body")) {
			servicesById.put(currentService.storeType, currentService);
			currentService = null;
			_current = null;
		} else {
			super.endElement(a_Current);
		}
	}
	
	/**
	 * Builds a JSON array of GET requests, one per suffix in _stringParameters[1] to [4] with
	 * batchSequenceNumber 0 to 3, each carrying the same Content-Type header from
	 * getContentType(). The whole array is URL-encoded and sent as the value of a batch form
	 * field; without parameters the superclass body is used.
	 */
	@Override
	public InputStream getInputStreamBody() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - getInputStreamBody");

		if (_stringParameters != null) {
			StringBuilder body = new StringBuilder();
			
			body.append("[");
			body.append("{\"name\":\"qGetSMSUrl\",\"batchSequenceNumber\":0,\"uri\":\"");
			body.append(_stringParameters[1]);
			body.append("\",");			
			body.append("\"method\":\"GET\",");
			body.append("\"body\":\"\",");
			body.append("\"params\":{},");
			body.append("\"headers\":[");
			body.append("{\"name\":\"Content-Type\",\"value\":\"");
			body.append(getContentType());						
			body.append("\"}");
			body.append("]},");
			
			body.append("{\"name\":\"qGetMMSUrl\",\"batchSequenceNumber\":1,\"uri\":\"");
			body.append(_stringParameters[2]);
			body.append("\",");			
			body.append("\"method\":\"GET\",");
			body.append("\"body\":\"\",");
			body.append("\"params\":{},");
			body.append("\"headers\":[");
			body.append("{\"name\":\"Content-Type\",\"value\":\"");
			body.append(getContentType());						
			body.append("\"}");
			body.append("]},");
			
			body.append("{\"name\":\"qGetCallLogUrl\",\"batchSequenceNumber\":2,\"uri\":\"");
			body.append(_stringParameters[3]);
			body.append("\",");			
			body.append("\"method\":\"GET\",");
			body.append("\"body\":\"\",");
			body.append("\"params\":{},");
			body.append("\"headers\":[");
			body.append("{\"name\":\"Content-Type\",\"value\":\"");
			body.append(getContentType());						
			body.append("\"}");
			body.append("]},");
			
			body.append("{\"name\":\"qGetFilerUrl\",\"batchSequenceNumber\":3,\"uri\":\"");
			body.append(_stringParameters[4]);
			body.append("\",");			
			body.append("\"method\":\"GET\",");
			body.append("\"body\":\"\",");
			body.append("\"params\":{},");
			body.append("\"headers\":[");
			body.append("{\"name\":\"Content-Type\",\"value\":\"");
			// The fourth entry is left open here. When an address book URI is present, that entry
			// is closed and a fifth one with sequence number 4 is added; the shared closing below
			// then ends whichever entry came last. Without the URI the array has four entries,
			// with it five.
			body.append(getContentType());
			
			if (_bundleParameter != null && !TextUtils.isEmpty(_bundleParameter.getString("urladdressbook"))) {
				body.append("\"}");
				body.append("]},");
				body.append("{\"name\":\"qGetAddressbookUrl\",\"batchSequenceNumber\":4,\"uri\":\"");
				body.append(_bundleParameter.getString("urladdressbook"));
				body.append("\",");			
				body.append("\"method\":\"GET\",");
				body.append("\"body\":\"\",");
				body.append("\"params\":{},");
				body.append("\"headers\":[");
				body.append("{\"name\":\"Content-Type\",\"value\":\"");
				body.append(getContentType());						
			}
			
			body.append("\"}");
			body.append("]}");
			body.append("]");
			
			String post = "batch=";
			// Java guarantees UTF-8 support, so the catch only logs; had it run, post would stay
			// as batch= with no content.
			try {
				post += URLEncoder.encode(body.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - getInputStreamBody - body : " + body.toString());
			}
			
			// URL-encoded text is plain ASCII, so getBytes() yields the same bytes under any
			// default charset.
			ByteArrayInputStream inputStreamBody = new ByteArrayInputStream(post.getBytes());
			
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - getInputStreamBody - body : " + post);
			return inputStreamBody;
		}
		else
			return super.getInputStreamBody();
	}

	/**
	 * Filled by startElement from uri attributes and read by saveResponse; null or empty values
	 * are not persisted.
	 */
	private String smsUrl = null;
	private String mmsUrl = null;
	private String callLogUrl = null;
	private String albumRootUrl = null;
	private String contactsUrl = null;
	private String aggContactsUrl = null;
	private String combinedListUrl = null;
	private String groupsUrl = null;

	/**
	 * Keyed by query name and by storeType respectively; both stay null until a queries element
	 * starts.
	 */
	private HashMap<String, TRemoteQuery> queriesByName;
	private HashMap<Integer, TRemoteService> servicesById;
	/**
	 * The service and query currently being parsed: each is set when body or query opens and
	 * cleared when it closes.
	 */
	private TRemoteService currentService;
	private TRemoteQuery currentQuery;
	
	/**
	 * Always reports a response to parse, regardless of the stream's content.
	 */
	@Override
	public boolean hasResponseToParse(InputStream inputStream) {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDataUriConnector - hasResponseToParse");			
		return true;
	}
	
}
