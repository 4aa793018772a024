/*
 * Requests the user root XML and takes the uri attribute of its user element as the user URL.
 * getRequestParameters attaches a login and password, or a lone auth token, plus an optional
 * msisdn. Parsing reads only that one attribute. saveResponse stores it under prefurluser in the
 * userdirectorymanagerprefsfile preferences and returns it as the response data.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

public class BRequestGetUserRoot extends BAbstractRequestXmlConnector
{

	private String userUrl;

	@Override
	protected boolean isBasicAuthenticationRequired()
	{
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUserRoot - isBasicAuthenticationRequired return true");
		return true;
	}

	@Override
	public void startElement(String a_Tag, Map<String, String> a_Attributes)
	{
		if (!TextUtils.isEmpty(a_Tag))
		{
			// A tag named html sets _errorType to 1 for checkError, and no uri is read from it.
			if (a_Tag.equalsIgnoreCase("html"))
				_errorType = 1;
			else
			{
				if ("userResponse".equalsIgnoreCase(a_Tag))
				{
					_current = "userResponse";
				}
				else if ("user".equalsIgnoreCase(a_Tag))
				{
					_current = "user";

					if (a_Attributes != null)
					{
						// A later user element replaces an earlier uri; no other element touches
						// userUrl.
						userUrl = a_Attributes.get("uri");
					}
				}
				else
					_current = a_Tag;
				
				
				if (LOCAL_DEBUG_ELEMENT)
					Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - startElement - current: " + a_Tag);
			}
		}
	}

	@Override
	public void endElement(String a_Tag)
	{
		_current = null;
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - endElement - current: " + a_Tag);
	}

	@Override
	public void dataElement(String a_Data)
	{
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - dataElement - current: " + _current + " - a_Data: " + a_Data);
	}

	@Override
	public String getSuffixUrl()
	{
		return null;
	}

	@Override
	public String getServiceUrl()
	{
		String url = null;
		// Here the URL is the first string parameter, with login, password and msisdn at indexes 1
		// to 3, a different layout from the user info request.
		if(!TextUtils.isEmpty(_stringParameters[0])){
			url = _stringParameters[0];
		}
		else
			Log.e(CoreConfig.LOG_TAG, "BRequestGetUserRoot - getServiceUrl - Error: No url");
		
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUserRoot - getServiceUrl url=" + url);
		
		return url;
	}

	@Override
	public void saveResponse()
	{
		Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - saveResponse");
		if(checkError())
			return;

		// A response without a user uri gets -2 with 30, the same result as a failed commit, so
		// callers cannot tell the two apart from the result.
		if(userUrl != null)
		{
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - saveResponse - saving Get User Url=" + userUrl);
			SharedPreferencesManager prefsmanager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
			prefsmanager.putString("prefurluser", userUrl);
			if(prefsmanager.commit())
				setResponse(0, userUrl, 0);
			else
				setResponse(-2, null, 30);
		}
		else{
			setResponse(-2, null, 30);
		}
		
	}

	@Override
	public void getRequestParameters(Map<String, String> parameters)
	{
		Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - getRequestParameters");
		// Add the login/password or login/authCookie authentication
		if(_stringParameters[1] != null && _stringParameters[2] != null)
		{
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - getRequestParameters - login/password authentication");
			setCredentials(_stringParameters[1], _stringParameters[2]);
		}
		else if(_stringParameters[1] != null)
		{
			setAuthtoken(_stringParameters[1]);
		}
		
		if(_stringParameters[3]!=null)
		{
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserRoot - getRequestParameters - msisdn="+_stringParameters[3]);
			setMsisdn(_stringParameters[3]);
		}
	}
}
