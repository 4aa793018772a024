/*
 * Sends a password-reset request for one email address to a URL kept in the
 * userdirectorymanagerprefsfile preferences, and reports success without reading any response
 * body.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.io.InputStream;
import java.util.Map;

public class BRequestForgotPassword extends BAbstractRequestXmlConnector {

    public BRequestForgotPassword() {
        super();
    }

    @Override
    public int getMethod() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceUrl() {
        Log.d(CoreConfig.LOG_TAG, "BRequestForgotPassword - getServiceUrl");
        // Read fresh on every call; an unset preference gives an empty URL.
        return new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile")
                .getString("prefurlforgotpassword", "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSuffixUrl() {
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void getRequestParameters(Map<String, String> parameters) {
        Log.d(CoreConfig.LOG_TAG, "BRequestForgotPassword - getRequestParameters");
        
        // The first string parameter is sent as the email; with no string parameters, whatever the
        // caller put in the map is removed.
        if(_stringParameters != null) {
            super.getRequestParameters(parameters);
            parameters.put("email", _stringParameters[0]);
        }
        else
            parameters.clear();
    }

    @Override
    public boolean hasResponseToParse(InputStream input) {
        // No body is parsed, which is why the XML element callbacks below are empty.
        return false;
    }

    @Override
    public void startElement(final String tag, final Map<String, String> attributes) {
    }

    @Override
    public void dataElement(final String data) {
    }

    @Override
    public void endElement(final String tag) {
    }

    @Override
    public void saveResponse() {
        Log.d(CoreConfig.LOG_TAG, "BRequestForgotPassword - saveResponse");

        // On failure nothing more is set here; otherwise success is reported with type 0, no value
        // and error code -1.
        if (checkError()) {
            // error
        } else {
            
            setResponse(0, null, -1);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isBasicAuthenticationRequired() {
        return true;
    }
}
