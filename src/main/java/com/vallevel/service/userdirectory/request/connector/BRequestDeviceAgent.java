/*
 * Registers or updates a device agent over HTTP and keeps the result in the local database.
 * getServiceUrl picks up the device id, the package name and the create flag; getBodyParameters
 * turns the bundle into form fields and builds the local UserDirectoryDeviceAgent; parseResponse
 * takes its physical device URI from the Location header; saveResponse stores it once checkError
 * passes. Each step reads fields written by the one before, so getServiceUrl must run before
 * getBodyParameters, and getBodyParameters before parseResponse, checkError and saveResponse.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.io.InputStream;
import java.util.Map;

public class BRequestDeviceAgent extends BAbstractRequestXmlConnector {
    
    /**
     * Set by getServiceUrl and read by getBodyParameters; if the body is built first, both are
     * still null and are left out of the request.
     */
    private String deviceId = null;
    private String appId = null;
    /**
     * Replaced on every getBodyParameters call; parseResponse, checkError and saveResponse all
     * read this instance.
     */
    private UserDirectoryDeviceAgent deviceAgent;
    private boolean useStandardPort = false;
    private String text = null;
    /**
     * Set by getBodyParameters to the bundle's smscode, or to an empty string when there is none,
     * so checkError can tell whether a code was sent.
     */
    protected String smsCode;
    /**
     * Drives getMethod; it stays false unless the bundle carries a create entry.
     */
    private boolean create = false;

    /**
     * Constructor.
     */
    public BRequestDeviceAgent() {
        super();
    }

    @Override
    public void startElement(final String tag, final Map<String, String> attributes) {
    }

    @Override
    public void endElement(final String tag) {
    }

    @Override
    public void dataElement(final String data) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getServiceUrl() {
        Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - getServiceUrl");

        // Captured as a side effect of asking for the URL; getBodyParameters sends both as body
        // fields.
        deviceId = DeviceTools.getDeviceId(_context);
        appId = _context.getPackageName();

        if (_bundleParameter != null) {
            // Read before the URL check, so the method is chosen even when no URL is found and
            // null is returned.
            if (_bundleParameter.containsKey("create"))
                create = _bundleParameter.getBoolean("create");

            if (_bundleParameter.containsKey("urlDeviceAgent")
                    && !TextUtils.isEmpty(_bundleParameter.getString("urlDeviceAgent"))) {
                return _bundleParameter.getString("urlDeviceAgent");
            } else if (CoreConfig.DEBUG)
                Log.i(CoreConfig.LOG_TAG,
                        "BRequestDeviceAgent - getServiceUrl - Error: No deviceagents url");
        }
        else if (CoreConfig.DEBUG)
            Log.i(CoreConfig.LOG_TAG,
                    "BRequestDeviceAgent - getServiceUrl - Error: No deviceagents url");

        // Reached both when there is no bundle and when urlDeviceAgent is missing or empty.
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkError() {
        
        boolean bResult = false;

        // A 412 gives error type 23 and a response of type 30 carrying the URI taken from the
        // Location header; returning true makes saveResponse skip saving.
        if (_iHttpStatusCode == 412) {
            Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - checkError - _iHttpStatusCode = "+_iHttpStatusCode);
            _errorType = 23;
            setResponse(30, deviceAgent.physicalDeviceUri, _errorType);
            bResult = true;
        }
        // a 409 outside creation with an sms code is not treated as an error
        else if (!create && _iHttpStatusCode == 409 && !TextUtils.isEmpty(smsCode) ){
            // Returning false here lets saveResponse store the agent as on success; with create
            // true or no sms code, a 409 falls through to the base check.
            Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - checkError - _iHttpStatusCode = "+_iHttpStatusCode);
        }
        else {
            bResult = super.checkError();
        }
        
        return bResult;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void saveResponse() {
        Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - saveResponse: create deviceagent in database"); 

        if ( checkError() ) {
            // error
        } else {
            // Save response in database
            Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - saveInDatabase");
            // Nothing is saved if getBodyParameters never ran; that case and a failed save both
            // report response type 0 with a null value.
            boolean isOk = (deviceAgent != null) ? UserDirectoryTools.saveDeviceAgent(_context, deviceAgent) : false;

            if (isOk) {
                setResponse(0, deviceAgent.physicalDeviceUri, 0);
            } else
                setResponse(0, null, 0);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getBodyParameters(Map<String, String> parameters) {
        Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - getBodyParameters");
        super.getBodyParameters(parameters);
        
        // A new agent per body build, so values from an earlier request are not carried over; each
        // bundle entry copied into it is also sent as a form field.
        deviceAgent = new UserDirectoryDeviceAgent();
        
        // With no bundle, even deviceId and appId are left out and the agent stays empty.
        if (_bundleParameter != null) {
            if (!TextUtils.isEmpty(deviceId)) {
                parameters.put("deviceId", deviceId);
                deviceAgent.deviceId = deviceId;
            }

            if (!TextUtils.isEmpty(appId)) {
                parameters.put("appId", appId);
                deviceAgent.appId = appId;
            }

            if (_bundleParameter.containsKey("addressToken")) {
                deviceAgent.addressToken = _bundleParameter.getString("addressToken");
                parameters.put("addressToken", deviceAgent.addressToken);
            }

            if (_bundleParameter.containsKey("deviceType")) {
                deviceAgent.deviceType = _bundleParameter.getString("deviceType");
                parameters.put("deviceType", deviceAgent.deviceType);
            }
            if (_bundleParameter.containsKey("addressMsisdn")) {
                deviceAgent.addressMsisdn = _bundleParameter.getString("addressMsisdn");
                parameters.put("addressMsisdn", deviceAgent.addressMsisdn);
            }

            //force the validation of this deviceagent
            if (_bundleParameter.containsKey("forceValidation") && _bundleParameter.getBoolean("forceValidation")) {
                parameters.put("forceValidation", "true");
            }
            if (_bundleParameter.containsKey("smscode") && !TextUtils.isEmpty(_bundleParameter.getString("smscode"))) {
                smsCode = _bundleParameter.getString("smscode");
                parameters.put("smscode", smsCode);
            }
            else{
                // Reset to empty so that an sms code from an earlier call on this object cannot
                // make checkError accept a 409.
                smsCode = "";
            }
            if (_bundleParameter.containsKey("useStandardPort")) {
                useStandardPort = _bundleParameter.getBoolean("useStandardPort");
                // Only the false value is sent; true adds no field.
                if(!useStandardPort)
                    parameters.put("useStandardPort", "false");
            }

            // insert text
            if (_bundleParameter.containsKey("text")) {
                text = _bundleParameter.getString("text");
                if(!TextUtils.isEmpty(text))
                    parameters.put("text", text);
            }

            if (_bundleParameter.containsKey("batteryLevel")) {
                parameters.put("batteryLevel", ""+_bundleParameter.getInt("batteryLevel"));
            }
            Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - getNetworkStatus ");
            String networkType = _bundleParameter.getString("networkType");
            // Bundle.getInt gives 0 for a missing key, so missing signal or roaming data still
            // counts as a valid 0.
            int signalStrength = _bundleParameter.getInt("signalStrength");
            int roaming = _bundleParameter.getInt("roaming");

            StringBuilder builder = new StringBuilder();
            // For example, networkType 3G, signalStrength 4 and roaming 1 give 3G#4#1; an empty
            // type or a negative strength leaves the builder empty, so networkStatus is not sent.
            if (!TextUtils.isEmpty(networkType) && signalStrength >= 0) {
                builder.append(networkType);
                builder.append("#");
                builder.append(signalStrength);
                builder.append("#");
                builder.append(roaming);
            }
            String networkStatus =  builder.toString();
            if (!TextUtils.isEmpty(networkStatus)) {
                parameters.put("networkStatus", networkStatus);
            }
            if (_bundleParameter.containsKey("statusRespDate")) {
                String statusRespDate = _bundleParameter.getString("statusRespDate");
                if (!TextUtils.isEmpty(statusRespDate)) {
                    parameters.put("statusRespDate", statusRespDate);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected StringBuilder getParam(Map<String, String> parameters, boolean encode) {
        return super.getUrlEncoded(parameters, encode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMethod() {
        Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - getMethod ");

        // 1 when creating and 2 otherwise; getHeaders treats both values as methods that send a
        // body.
        return (create) ? 1 : 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getHeaders(Map<String, String> headers) {
        // getMethod here only returns 1 or 2, so with this class's content type the header is
        // always added before the base headers.
        if (getMethod() == 1 || getMethod() == 2) {
            String contentType = getContentType();
            if (!TextUtils.isEmpty(contentType)) {
                Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - getHeaders Content-Type="+ contentType);
                headers.put("Content-Type", contentType);
            } else
                Log.w(CoreConfig.LOG_TAG, "BRequestDeviceAgent - getHeaders - method post or put without content type");
        }
        super.getHeaders(headers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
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
    protected boolean isBasicAuthenticationRequired() {
        Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - isBasicAuthenticationRequired return true");
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean hasResponseToParse(InputStream input) {
        // Returns true whatever the stream holds; parseResponse reads only the Location header,
        // never the body.
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void parseResponse(InputStream input) {
        Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - parseResponse");
        if(deviceAgent != null){
            // The reply's Location header becomes the physical device URI that saveResponse and
            // the 412 branch of checkError pass on.
            deviceAgent.physicalDeviceUri = getResponseHeader("Location");
            Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - parseResponse - PhysicalDeviceuri = "+deviceAgent.physicalDeviceUri);
        } else {
            Log.e(CoreConfig.LOG_TAG, "BRequestDeviceAgent - parseResponse - no local deviceagent created.");
        }
    }
    
    /**
     * {@inheritDoc} Replace 403 with error code 40000012
     */
    @Override
    protected void setResponse(int responseType, String responseValue, int errorCode, int errorType) {
        Log.d(CoreConfig.LOG_TAG, "BRequestDeviceAgent - setResponse");

        if (errorCode == 403) {
            super.setResponse(responseType, responseValue, 40000012, errorType);
        } else {
            super.setResponse(responseType, responseValue, errorCode, errorType);
        }
    }
}
