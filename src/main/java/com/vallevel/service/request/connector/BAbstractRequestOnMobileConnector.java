/*
 * Base connector for a server that replies in XML carrying result and error elements. On the
 * request side it sends form-encoded content, fills login parameters from the stored username and
 * password, and can add device identifiers. On the response side it reacts to parser callbacks.
 * startElement records the element name in _current, dataElement stores text into fields chosen by
 * _current, and endElement clears _current. initialize() must run before parsing, so that _result
 * starts as "" and the parser exists.
 */
package com.vallevel.service.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.device.DeviceTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class BAbstractRequestOnMobileConnector extends BAbstractRequestXmlConnector
{		    
    public static final int ERROR_TYPE_CONNECTOR = 400000;
    protected static final String CAUSE_MESSAGE_ELEMENT = "message";
    protected static final String CAUSE_TYPE_ELEMENT = "type";
    protected static final String CAUSE_ELEMENT = "cause";
    protected static final String FIELD_ELEMENT = "field";
    protected static final String MIME_TYPE_ELEMENT = "mime-type";
    protected static final String USER_FOUND_ELEMENT = "user-found";
    protected static final String NAME_ELEMENT = "name";
    protected static final String VALUE_ELEMENT = "value";
    protected static final String CARD_ID_ELEMENT = "cardid";
    
    protected static final String PARAMETER_APPID = "appId";
    protected static final String API_ATTRIBUTE = "api";
    
    protected static final String PARAMETER_DATASOURCE = "datasource";
    
    protected static final String CALL_ATTRIBUTE = "call";
    
    protected static final String ERROR_ELEMENT = "Error";
    
    protected static final String PARAMETER_DEVICEAGENTID = "deviceAgentId";
    
    private static final String PARAMETER_DEVICE_AGENT_URI = "deviceAgent-uri";
    
    protected static final String PARAMETER_DEVICEID = "deviceId";
    
    protected static final String RESULT_ELEMENT = "result";
    
    protected static final String ERROR_CODE_ELEMENT = "errorCode";
    
    protected static final String ERROR_MESSAGE_ELEMENT = "errorMessage";
    
    private static final String DESCRIPTION_ELEMENT = "description";
    
    protected static final String FIELDS_ELEMENT = "fields";
    
    private static final String CAUSES_ELEMENT = "causes";
    
    /**
     * "" after initialize(); replaced by the text of a result element and compared with "0" by
     * isResultOK().
     */
    protected String _result ;
    
    protected String _deviceid;

	protected String _description;

	protected String _causeType;

	protected String _causeMessage;

	protected String _value;
	
	protected String _fieldName;
	
    @Override
    public void initialize()
    {
	// These fields are set before super.initialize(), which creates the parser and clears
	// _current.
	_result = "";
	// Initialize deviceId
	_deviceid = DeviceTools.getDeviceId(_context);
	super.initialize();
    }
    

    /**
     * Returns false here; subclasses can override.
     */
    protected boolean isSessionSupported() {
        return false;
    }
    
    @Override
    public void startElement(String a_Element, Map<String, String> a_Attributes) {
    	// An empty element name leaves _current as it was.
    	if (!TextUtils.isEmpty(a_Element)) {

    		// An html element sets _errorType to 1 and returns early, leaving _current unchanged.
    		if (a_Element.equalsIgnoreCase("html")) {
    			_errorType = 1;
    			return ;
    		}
    		else if (RESULT_ELEMENT.equalsIgnoreCase(a_Element)) {
    			// Known names are stored as the constant, so _current holds canonical case.
    			_current = RESULT_ELEMENT;
    		}
    		else if (ERROR_CODE_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = ERROR_CODE_ELEMENT;
    		}
    		else if (ERROR_MESSAGE_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = ERROR_MESSAGE_ELEMENT;
    		}
    		else if (DESCRIPTION_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = DESCRIPTION_ELEMENT;
    		}
    		else if (CAUSES_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = CAUSES_ELEMENT;
    		}
    		else if (CAUSE_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = CAUSE_ELEMENT;
    		}
    		else if (FIELDS_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = FIELDS_ELEMENT;
    		}
    		else if (FIELD_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = FIELD_ELEMENT;
    		}
    		else if (CAUSE_TYPE_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = CAUSE_TYPE_ELEMENT;
    		}
    		else if (CAUSE_MESSAGE_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = CAUSE_MESSAGE_ELEMENT;
    		}
    		else if (NAME_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = NAME_ELEMENT;
    		}
    		else if (USER_FOUND_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = USER_FOUND_ELEMENT;
    		}
    		else if (MIME_TYPE_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = MIME_TYPE_ELEMENT ;
    		}
    		else if (CARD_ID_ELEMENT.equalsIgnoreCase(a_Element)) {
    			_current = CARD_ID_ELEMENT ;
    		}
    		else {
    			// Any other name is kept as received. For example, value is not matched above, so
    			// its text reaches the unknown-tag warning in dataElement.
    			_current = a_Element;
    		}
            
            if (LOCAL_DEBUG_ELEMENT)
            {
                Log.d(CoreConfig.LOG_TAG, getTAGLog() + "startElement - current: " + a_Element);
            }
    	}
    }
    
    @Override
    public void endElement(String a_Element) {
    	// Any closing tag clears _current. Text that arrives after a nested element closes but
    	// before the next opening tag is therefore dropped by dataElement.
    	_current = null;
    }

    @Override
    public void dataElement(String a_Data) {
    	// Text is ignored when it is empty or when no element is current.
    	if (!TextUtils.isEmpty(a_Data) && !TextUtils.isEmpty(_current)) {
    		if (_current.equalsIgnoreCase(RESULT_ELEMENT)) {
    			_result = a_Data;
    		}
    		else if (_current.equalsIgnoreCase(ERROR_CODE_ELEMENT)) {
    			// Non-numeric text makes parseInt throw NumberFormatException, which this method
    			// does not catch.
    			_errorType = Integer.parseInt(a_Data);
    		}
    		else if (_current.equalsIgnoreCase(ERROR_MESSAGE_ELEMENT)) {
    			// The message is logged in debug builds only and is never stored.
    			if (!TextUtils.isEmpty(a_Data) && CoreConfig.DEBUG) {
    				Log.w(CoreConfig.LOG_TAG,  getTAGLog() + "dataElement - ERROR_MESSAGE_ELEMENT: " + a_Data);
    			}
    		}
    		else if (_current.equalsIgnoreCase(DESCRIPTION_ELEMENT)) {
    			_description = a_Data;
    		}
    		else if (_current.equalsIgnoreCase(CAUSES_ELEMENT) || _current.equalsIgnoreCase(CAUSE_ELEMENT) || _current.equalsIgnoreCase(FIELDS_ELEMENT) || _current.equalsIgnoreCase(FIELD_ELEMENT) || _current.equalsIgnoreCase(MIME_TYPE_ELEMENT) || _current.equalsIgnoreCase(USER_FOUND_ELEMENT) || _current.equalsIgnoreCase(CARD_ID_ELEMENT)) {
				// data of these elements is ignored here
			}
			else if (_current.equalsIgnoreCase(CAUSE_TYPE_ELEMENT)) {
    			_causeType = a_Data;
    		}
    		else if (_current.equalsIgnoreCase(CAUSE_MESSAGE_ELEMENT)) {
    			_causeMessage = a_Data;
    		}
    		else if (_current.equalsIgnoreCase(NAME_ELEMENT)) {
    			_fieldName = a_Data;
    		}
    		else {
    			// Reached for names kept raw by startElement. For example, text inside a value
    			// element is logged here and discarded.
    			Log.w(CoreConfig.LOG_TAG, getTAGLog() + "dataElement - unknown tag in xml file: " + _current) ;
    		}
    	}
    }
    
    ////////////////// API Method to have a good reponse //////////////////
    @Override
    public void getHeaders(Map<String,String> a_Header) {
	// The header goes through getContentType(), so a subclass that overrides the content type also
	// changes this header.
	a_Header.put("Content-Type", getContentType());
    }
    
    @Override
    public String getContentType() {
	return "application/x-www-form-urlencoded";
    }
    
    @Override
    public String getStringBody() {
	return null;
    }
    
    @Override
    public int getContentLength() {
	return 0;
    }
    
    @Override
    public InputStream getInputStreamBody() {
	return null;
    }
    ////////////////// END of API Method to have a good reponse //////////////////
    
    
    @Override
    public void getRequestParameters(Map<String, String> a_BodyParameters) {
	// Clearing first discards anything the caller put in the map; without a username the map ends
	// up empty.
	a_BodyParameters.clear();
	
	if (!TextUtils.isEmpty(_username)) {
	    Log.w(CoreConfig.LOG_TAG, "getRequestParameters - connector is using credentials to request the server");
	    // Add the parameters		
	    a_BodyParameters.put(PARAMETER_ACTION, "login");
	    a_BodyParameters.put(PARAMETER_LOGIN, _username);
	    a_BodyParameters.put(PARAMETER_PASSWORD, _password);
	}
	else {
	    Log.e(CoreConfig.LOG_TAG, "getRequestParameters - _username is null, ");
	}	
    }
    
    @Override
    public void getBodyParameters(Map<String, String> a_BodyParameters) {
	// This connector never sends body parameters.
	a_BodyParameters.clear();
    }
    
    /**
     * Adds the deviceAgentId, or the deviceId and appId when no deviceAgentId is given
     * @param a_Parameters parameters to fill
     * @param a_DeviceAgentId deviceAgentId
     */
    protected void addDeviceParameters(Map<String, String> a_Parameters, String a_DeviceAgentId) {
    	// With a non-empty agent id only deviceAgentId is added. With an empty one, deviceId is
    	// added if known and appId always is. The map is not cleared.
    	if (!TextUtils.isEmpty(a_DeviceAgentId)) {
    		a_Parameters.put(PARAMETER_DEVICEAGENTID, a_DeviceAgentId);
    	} else {
    		Log.d(CoreConfig.LOG_TAG, "addDeviceParameters - DeviceAgentId is empty.");
    		if (!TextUtils.isEmpty(_deviceid)) {
    			a_Parameters.put(PARAMETER_DEVICEID, _deviceid);
    		}
    		// The app's package name serves as appId.
    		a_Parameters.put(PARAMETER_APPID, _context.getPackageName());
    		if (CoreConfig.DEBUG) {
    			Log.d(CoreConfig.LOG_TAG, getTAGLog() + "deviceId : " + _deviceid + " appId : " + _context.getPackageName());
    		}
    	}
    }
    
    @Override
    public String getEtag() {
	return null;
    }
    
    @Override
    public String getSuffixUrl() {
	return null;
    }
    
    @Override
    public boolean hasResponseToParse(InputStream a_Response) {    	
    	boolean result = false;
    	if (a_Response != null) {
    		try {
    			// A non-null stream counts as a response even when no bytes are buffered yet; an
    			// IOException counts as having no response.
    			result = a_Response.available() >= 0;
    		} catch (IOException e) {
    			Log.e(CoreConfig.LOG_TAG, getTAGLog() + "Exception error: " + e.getMessage());
    		}
    	}
    	return result;
    }
    
    protected boolean isResultOK() {
    	// "0" gives true; "00", "" or null give false.
    	return _result != null ? _result.equalsIgnoreCase("0") : false;
    }
    
    /**
     * @return a string describing the status of the request
     */
    protected String getResultToDisplay() {
	return "Operation OK: " + _result;
    }
    
    @Override
    protected void setResponse(String a_Response) {
	super.setResponse(a_Response);
    }
}
