/*
 * Requests the remote accounts with detail=true from a complete URL given as the first string
 * parameter, using basic authentication. The XML callbacks only detect an HTML page, which sets
 * error type 1. No element data is kept, so a response without errors simply ends with result code
 * 0 and an empty string.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;

import java.util.Map;

public class BRequestGetRemoteAccounts extends BAbstractRequestXmlConnector {

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    public void getRequestParameters(Map<String, String> params) {
        params.put("detail", "true");
    }

    @Override
    public void startElement(String a_QName, Map<String, String> a_AttributesMap) {
        // Every other element is ignored, and _current is never set in this class, so dataElement
        // finds it empty apart from logging.
        if (!TextUtils.isEmpty(a_QName) && a_QName.equalsIgnoreCase("html")) {
            _errorType = 1;
        }
    }

    @Override
    public void endElement(String a_QName) {
        _current = null;

        if(LOCAL_DEBUG_ELEMENT)
            Log.d(CoreConfig.LOG_TAG, "BRequestGetRemoteAccounts - endElement - current: " + a_QName);
    }

    @Override
    public void dataElement(String a_Data) {
        if(LOCAL_DEBUG_ELEMENT)
            Log.d(CoreConfig.LOG_TAG, "BRequestGetRemoteAccounts - dataElement - current: " + _current + " - a_Data: " + a_Data);

        if (!TextUtils.isEmpty(a_Data)) {
            if(!TextUtils.isEmpty(_current))
            {
            }
        }
    }

    @Override
    public String getServiceUrl() {
        String ret = null;

        // An empty first parameter gives a null URL, and the error is only logged.
        if(!TextUtils.isEmpty(_stringParameters[0])) {
            // parameter is the complete url.
            ret = _stringParameters[0];
        } else {
            Log.e(CoreConfig.LOG_TAG, "BRequestGetRemoteAccounts - getServiceUrl - Error: No deviceagents url");
        }

        Log.d(CoreConfig.LOG_TAG, "BRequestGetRemoteAccounts - getServiceUrl - url=" + ret);

        return ret;
    }

    @Override
    public void saveResponse() {
        Log.d(CoreConfig.LOG_TAG, "BRequestGetRemoteAccounts - saveResponse");

        if(!checkError()) {
            Log.d(CoreConfig.LOG_TAG, "BRequestGetRemoteAccounts - saveInDatabase");

            // Nothing is written to the database here; success is reported with an empty result
            // string.
            setResponse(0, String.valueOf(""), 0);
        }
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        Log.d(CoreConfig.LOG_TAG, "BRequestGetRemoteAccounts - isBasicAuthenticationRequired return true");
        // Returning true asks the base connector to send basic authentication credentials.
        return true;
    }
}
