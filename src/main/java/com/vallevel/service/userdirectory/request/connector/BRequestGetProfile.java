/*
 * Looks up this device's remote handset profile and saves its URI in shared preferences. The
 * request filters on the device agent id, which is the last path segment of the device agent URI
 * that UserDirectoryTools builds from the device id and package name. The XML callbacks share
 * _current: startElement sets it and endElement clears it. The profile URI comes from the "uri"
 * attribute of a remoteHandsetProfile element, not from element text. saveResponse writes
 * profileUri under "prefurlprofileuri" and returns it, and the request asks for basic
 * authentication.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.Map;

public class BRequestGetProfile extends BAbstractRequestXmlConnector {

    /**
     * Null until a remoteHandsetProfile element with attributes is parsed; if there are several
     * such elements, the last one wins. It is saved even when still null.
     */
    private String profileUri = null;

    @Override
    public String getSuffixUrl() {
        return null;
    }

    @Override
    public void getRequestParameters(Map<String, String> params) {
        String deviceId = DeviceTools.getDeviceId(_context);
        String packageName = _context.getPackageName();
        String deviceAgentUri = UserDirectoryTools.getDeviceAgentUri(_context, deviceId, packageName);

        Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - getRequestParameters - device agent uri=" + deviceAgentUri);

        // If the device agent URI is empty or cannot be parsed, no filter parameter is added and
        // the request is sent without it.
        if(!TextUtils.isEmpty(deviceAgentUri)) {
            Uri uri = Uri.parse(deviceAgentUri);
            if(uri != null) {
                // For example, a URI ending in "/deviceagents/42" gives "42", so the filter
                // becomes "deviceAgentId EQ 42".
                String deviceAgentId = uri.getLastPathSegment();

                Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - getRequestParameters - device agent id=" + deviceAgentId);

                params.put("filter", "deviceAgentId EQ " + deviceAgentId);
            } else {
                Log.e(CoreConfig.LOG_TAG, "getRequestParameters - can not create uri.");
            }
        } else {
            Log.e(CoreConfig.LOG_TAG, "getRequestParameters - DeviceAgentUri is empty.");
        }
    }

    @Override
    public void startElement(String a_QName, Map<String, String> a_AttributesMap) {
        if (!TextUtils.isEmpty(a_QName)) {
            // An HTML page instead of the expected XML is flagged as error type 1.
            if (a_QName.equalsIgnoreCase("html")) {
                _errorType = 1;
            } else {
                if ("remoteHandsetProfile".equalsIgnoreCase(a_QName)) {
                    _current = "remoteHandsetProfile";
                    if(a_AttributesMap != null) {
                        // A missing uri attribute sets profileUri to null.
                        profileUri = a_AttributesMap.get("uri");

                        if(LOCAL_DEBUG_ELEMENT)
                            Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - startElement - profile uri=" + profileUri);
                    }
                } else {
                    _current = a_QName;
                }

                if(LOCAL_DEBUG_ELEMENT)
                    Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - startElement - current: " + a_QName);
            }
        }
    }

    @Override
    public void endElement(String a_QName) {
        _current = null;

        if(LOCAL_DEBUG_ELEMENT)
            Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - endElement - current: " + a_QName);
    }

    @Override
    public void dataElement(String a_Data) {
        if(LOCAL_DEBUG_ELEMENT)
            Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - dataElement - current: " + _current + " - a_Data: " + a_Data);
    }

    @Override
    public String getServiceUrl() {
        String ret = null;

        // The first string parameter must already hold the complete URL; if it is empty the method
        // returns null.
        if(!TextUtils.isEmpty(_stringParameters[0])) {
            // parameter is the complete url.
            ret = _stringParameters[0];
        } else {
            Log.e(CoreConfig.LOG_TAG, "BRequestGetProfile - getServiceUrl - Error: No url");
        }

        Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - getServiceUrl - url=" + ret);

        return ret;
    }

    @Override
    public void saveResponse() {
        Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - saveResponse");

        if(!checkError()) {
            SharedPreferencesManager prefManager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
            prefManager.putString("prefurlprofileuri", profileUri);
            // The commit result picks the response: code 0 on success, or code -2 with error 30.
            // The URI is passed back in both cases.
            if(prefManager.commit()) {
                setResponse(0, profileUri, 0);
            } else {
                setResponse(-2, profileUri, 30);
            }

        }
    }

    @Override
    public int getMethod() {
        return 0;
    }

    @Override
    protected boolean isBasicAuthenticationRequired() {
        Log.d(CoreConfig.LOG_TAG, "BRequestGetProfile - isBasicAuthenticationRequired return true");
        return true;
    }

}
