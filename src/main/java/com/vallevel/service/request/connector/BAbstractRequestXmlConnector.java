/*
 * Base connector that reads an HTTP response as XML. initialize() creates a BXmlParser that
 * reports its events back to this object through IXmlEvent. parseResponse buffers the whole body,
 * logs it line by line at verbose level, then parses the in-memory copy. Most request-building
 * methods here return null or 0 or do nothing, leaving headers, body and parameters to subclasses.
 */
package com.vallevel.service.request.connector;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.IoUtils.IStreamCopyListener;
import com.vallevel.tools.xml.BXmlParser;
import com.vallevel.tools.xml.IXmlEvent;
import com.vallevel.tools.xml.XmlParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class BAbstractRequestXmlConnector extends BAbstractRequestConnector implements IXmlEvent {

	private static final String TAG = "HTTP REST - ";
	
	/**
	 * Created in initialize(); parseResponse needs it, so initialize() must be called first.
	 */
	protected BXmlParser _xmlParser ;

	/**
	 * The element name that subclasses track between start and end callbacks.
	 */
	protected String _current;

	protected static final String PARAMETER_ACTION = "action";
	
	protected static final String PARAMETER_LOGIN = "login";
	
	protected static final String PARAMETER_PASSWORD = "password";
	
    @Override
    public void initialize()
    {
        _xmlParser = new BXmlParser(this);
        _current = null;
    }
    
    @Override
    public String getTAGLog() {
    	return TAG;
    }
    
    @Override
    public void parseResponse(InputStream a_Response) {
    	try {
    		// Reading the whole body into memory lets it be both logged and parsed, since the
    		// stream itself can be consumed only once.
    		byte[] buffer = IoUtils.readBytes(a_Response);
    		Log.v(CoreConfig.LOG_TAG, TAG + "parseResponse: XML received=\r\n");
    		String[] lines = new String(buffer).split("\n");
    		for (String line : lines) {
    			Log.v(CoreConfig.LOG_TAG, line);
    		}
    		// On IOException this line is skipped, and the parser reads the original stream as it
    		// stands.
    		a_Response = new ByteArrayInputStream(buffer);
    	} catch (IOException e) {				
    		Log.e(CoreConfig.LOG_TAG, TAG +  "startImport() exception" + Log.getStackTraceString(e));
    	}	

    	final InputStream stream = a_Response;
    	try {
    		_xmlParser.parse(stream);
    	} catch (XmlParserException e) {
    		// A parse failure is recorded in _errorType instead of being thrown to the caller.
    		_errorType = 40000002;
    		Log.e(CoreConfig.LOG_TAG, TAG, e);
    	}
    }   
    
    ////////////////// API Method to have a good reponse //////////////////
    @Override
    public void getHeaders(Map<String,String> a_Header) {
    	
    }
    
    @Override
	public String getEtag() {
		return null;
	}
    
    @Override
    public void setExtraEtag(String a_Etag, Map<String,String> a_PropertyAccesHttp){
    	
    }
    
    @Override
    public String getContentType() {
	return null;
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
    
    
    @Override
	public IStreamCopyListener getInputStreamListener() {
		return null;
	}
    ////////////////// END of API Method to have a good reponse //////////////////
    
    @Override
    public boolean onResultNotModified() {
	Log.d(CoreConfig.LOG_TAG, TAG + "onResultNotModified");
	// Returns true after logging.
	return true;
    }
    
    
    
	@Override
    public int getMethod() {
		return 0;
    }
    
    @Override
    public IHttpResponse doExtraMethod(int a_Method, String a_Url, Map<String, String> a_RequestHeaders, InputStream a_StreamToSend, long a_StreamSendLength, IStreamCopyListener a_StreamSendListener) {
		return null;
	}
    
    @Override
    public void getBodyParameters(Map<String, String> a_BodyParameters) {
    }
    
    @Override
    public void getRequestParameters(Map<String, String> a_Parameters) {
    }
    
    public File getBodyFile(File a_Directory) {
	return null;
    }
    
	@Override
	public boolean hasResponseToParse(InputStream a_stream)
	{
		// Always true here; the OnMobile subclass answers false only for a null or failing stream.
		return true;
	}
}
