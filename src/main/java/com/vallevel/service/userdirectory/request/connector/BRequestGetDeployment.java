/*
 * Parses an XML deployment reply into four service URLs and stores them in shared preferences.
 * startElement names the current tag in _current, dataElement assigns the text under that tag to
 * the matching field, and endElement clears _current. saveResponse then writes all four values in
 * one commit.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

public class BRequestGetDeployment extends BAbstractRequestXmlConnector {

	private String provisioningUrl;
	private String forgotPasswordUrl;
	private String dmServiceUrl;
	private String syncMlServiceUrl;

	private static String urlSuffix = "deployment";

	@Override
	public void startElement(String a_Current, Map<String, String> a_Attributes) {
		// An html root marks the reply as an error page by setting _errorType to 1 and leaves
		// _current as it was. Any other tag becomes _current, including unknown ones, which
		// dataElement then logs as warnings.
		if(!TextUtils.isEmpty(a_Current)) {
			if(a_Current.equalsIgnoreCase("html")) {
				_errorType = 1;
			} else {
				if("provisionningUrl".equalsIgnoreCase(a_Current)){
					_current = "provisionningUrl";
				} else if("forgotPasswordUrl".equalsIgnoreCase(a_Current)){
					_current = "forgotPasswordUrl";
				} else if("dmService".equalsIgnoreCase(a_Current)){
					_current = "dmService";
				} else if("syncMlService".equalsIgnoreCase(a_Current)){
					_current = "syncMlService";
				} else {
					// everything else is a new tag
					_current = a_Current;
				}
				if (LOCAL_DEBUG_ELEMENT)
					Log.d(CoreConfig.LOG_TAG, "BRequestGetDeployment - startElement - current: " + a_Current);
			}
		}
	}

	@Override
	public void endElement(String a_Current) {
		// Clearing _current on every close stops text after a closing tag from being stored under
		// the previous element.
		_current = null;
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDeployment - endElement - current: " + a_Current);
	}

	@Override
	public void dataElement(String a_Data) {
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDeployment - dataElement - current: "+ _current + " - a_Data: " + a_Data);

		// Empty text and text outside a tracked element are ignored, so an empty tag leaves its
		// field null.
		if(!TextUtils.isEmpty(a_Data) && !TextUtils.isEmpty(_current)) {
			if(_current.equalsIgnoreCase("provisionningUrl")) {
				provisioningUrl = a_Data;
			} else if(_current.equalsIgnoreCase("forgotPasswordUrl")) {
				forgotPasswordUrl = a_Data;
			} else if(_current.equalsIgnoreCase("dmService")) {
				dmServiceUrl = a_Data;
			} else if(_current.equalsIgnoreCase("syncMlService")) {
				syncMlServiceUrl = a_Data;
			} else {
				Log.w(CoreConfig.LOG_TAG, "BRequestGetDeployment - dataElement - unknown tag in xml file: " + _current);
			}
		}
	}

	@Override
	public String getSuffixUrl() {
		return urlSuffix;
	}

	/**
	 * Reads the URL from _stringParameters[0]; an empty or null entry gives null and an error log.
	 * The array itself must be set, since it is indexed directly.
	 */
	@Override
	public String getServiceUrl() {
		String serviceUrl = null;
		if(!TextUtils.isEmpty(_stringParameters[0])) {
			serviceUrl = _stringParameters[0];
		} else {
			Log.e(CoreConfig.LOG_TAG, "BRequestGetDeployment - getServiceUrl - Error: No url");
		}
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDeployment - getServiceUrl - url="+serviceUrl);
		return serviceUrl;
	}

	/**
	 * Every field is written even when null. The commit outcome then picks the response: success
	 * passes the sync service URL as the result, failure reports -2 with code 30.
	 */
	@Override
	public void saveResponse() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDeployment - saveResponse");
		if (!this.checkError()) {
			
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDeployment - saveInDatabase");
			
			SharedPreferencesManager manager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
			manager.putString("prefurlcreateuser", provisioningUrl);
			manager.putString("prefurlforgotpassword", forgotPasswordUrl);
			manager.putString("prefurldmservice", dmServiceUrl);
			manager.putString("prefurlsync", syncMlServiceUrl);
			
			if (manager.commit())
				setResponse(0, syncMlServiceUrl, 0);
			else
				setResponse(-2, null, 30);
		}
	}

}
