/*
 * Fetches a device key from a complete URL passed as the first string parameter and saves it in
 * the user directory settings under "devicekey". The request carries action "getdevicekey" and the
 * device's vox key as query parameters, and has no headers or body. parseResponse decodes the
 * whole response body into deviceKey. saveResponse then runs checkError, persists the key and
 * reports it through setResponse, so it only has a key to store if a body was parsed first.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.tools.IoUtils;
import com.vallevel.tools.IoUtils.IStreamCopyListener;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Requests the device key with the HTTP GET method and stores it in the user directory settings.
 */
public class BRequestGetDeviceKey extends BAbstractRequestConnector {

    /**
     * Refreshed from DeviceTools each time getRequestParameters builds the query; it is otherwise
     * only used for the debug log.
     */
    private String voxKey;
    /**
     * Stays null, or keeps its earlier value, when the stream is null or reading it fails;
     * saveResponse still stores whatever it holds if checkError passes.
     */
    private String deviceKey;

	@Override
	public void initialize() {
	};

	@Override
	public String getEtag() {
		return null;
	}

	@Override
	public void setExtraEtag(String etag, Map<String, String> headers) {
	}

	// Method

    @Override
    public int getMethod() {
        return 0;
    }

    @Override
    public void getHeaders(Map<String, String> headers) {
    }

    @Override
    public void getRequestParameters(Map<String, String> params) {
        voxKey = DeviceTools.getVoxKey(_context);
        params.put("action", "getdevicekey");
        params.put("x-vox-key", voxKey);
        if(CoreConfig.DEBUG)
            Log.d(CoreConfig.LOG_TAG, getTAGLog() + "x-vox-key : " + voxKey);
    }

	@Override
	public void getBodyParameters(Map<String, String> bodyParams) {
	}

	@Override
	public String getSuffixUrl() {
		return null;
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

	@Override
	public boolean hasResponseToParse(InputStream responseStream) {
		// Reports true for any stream, including null; parseResponse handles the null case itself.
		return true;
	}

	@Override
	public IHttpResponse doExtraMethod(int a_informations, String method, Map<String, String> headers, InputStream inputStream, long inputLength, IStreamCopyListener streamListener) {
		return null;
	}

	// Parsing and response

    @Override
    public void parseResponse(InputStream responseStream) {
        if(responseStream != null) {
            try {
                // The entire body is the key; new String uses the platform default charset and
                // does not trim whitespace or a trailing newline.
                byte[] response = IoUtils.readBytes(responseStream);
                deviceKey = new String(response);
            } catch (IOException e) {
                // Records error type 24 and leaves deviceKey untouched.
                _errorType = 24;
                Log.e(CoreConfig.LOG_TAG, "REST Http - parseResponse - IOException: " + e);
            }
        } else {
            if(CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, getTAGLog() + "parseResponse: no response to parse.");
        }
    }

    @Override
    public void saveResponse() {
        Log.d(CoreConfig.LOG_TAG, getTAGLog() + "saveResponse: deviceKey=" + deviceKey);

        // When checkError reports an error, nothing is saved and no response is set here.
        if(!checkError()) {
            String[] columnName = {"devicekey"};
            String[] columnValue = {deviceKey};

            // On a successful save the response is code 0 carrying the key; if saving fails it is
            // code -2 with error 30 and no key.
            if(UserDirectoryTools.saveSettings(_context, columnName, columnValue)) {
                setResponse(0, deviceKey, 0);
            } else {
                setResponse(-2, null, 30);
            }
        }
    }

    /**
     * Check if an error has been reported by the android or HTTP layer.
     *
     * @return true if error has been reported, otherwise false.
     */
    @Override
    protected boolean checkError() {
        boolean hasError = false;

        // A 404 is turned into system error 406 here instead of going through the base class
        // checks.
        if(_iHttpStatusCode == 404) {
            if(CoreConfig.DEBUG)
                Log.d(CoreConfig.LOG_TAG, getTAGLog() + "checkError - _iHttpStatusCode = " + _iHttpStatusCode);
            hasError = true;
            setSystemError(406);
        } else {
            hasError = super.checkError();
        }

        return hasError;
    }

    @Override
    public boolean onResultNotModified() {
        return false;
    }

	@Override
	public String getTAGLog() {
		return "REST Http - ";
	}

	@Override
	public String getServiceUrl() {
		String result = null;

        Log.d(CoreConfig.LOG_TAG, getTAGLog() + "getServiceUrl");

        // An empty first parameter leaves the URL null, and the error is only logged.
        if(!TextUtils.isEmpty(_stringParameters[0])) {
            // parameter is the complete url.
        	result = _stringParameters[0];
        } else {
            Log.e(CoreConfig.LOG_TAG, getTAGLog() + "getServiceUrl - Error: No url");
        }

        return result;
	}
}
