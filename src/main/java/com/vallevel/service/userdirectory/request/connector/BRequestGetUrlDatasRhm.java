/*
 * Fetches an XML document from the URL given as the first string parameter and reads the uri
 * attribute of its commands, locations and profiles elements. startElement records each attribute
 * as the parser meets the element. endElement and dataElement only clear or log state, because the
 * values come from attributes rather than element text. saveResponse runs after parsing: a 304
 * status reports success without touching stored values. Otherwise the three URLs are written to
 * the userdirectorymanagerprefsfile preferences, and the result code depends on whether that
 * commit succeeded.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

public class BRequestGetUrlDatasRhm extends BAbstractRequestXmlConnector
{
	private String commandUri = null;
	private String locationUri = null;
	private String profileUri = null;

	@Override
	protected boolean isBasicAuthenticationRequired()
	{
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUrlDatasRhm - isBasicAuthenticationRequired return true");
		return true;
	}

	@Override
	public void startElement(String a_Tag, Map<String, String> a_Attributes)
	{
		if (!TextUtils.isEmpty(a_Tag))
		{
			// A tag named html sets _errorType to 1 and skips URL capture for that tag;
			// saveResponse depends on checkError to act on it.
			if (a_Tag.equalsIgnoreCase("html"))
				_errorType = 1;
			else
			{
				if ("commands".equalsIgnoreCase(a_Tag))
				{
					_current = "commands";

					if (a_Attributes != null)
					{
						// If the element repeats, the last uri attribute wins; an absent attribute
						// gives null from Map.get.
						commandUri = a_Attributes.get("uri");
						if (LOCAL_DEBUG_ELEMENT)
							Log.d(CoreConfig.LOG_TAG,"BRequestGetUrlDatasRhm - startElement - Command uri=" + commandUri);
					}
				}
				else if ("locations".equalsIgnoreCase(a_Tag))
				{
					_current = "locations";

					if (a_Attributes != null)
					{
						locationUri = a_Attributes.get("uri");
						if (LOCAL_DEBUG_ELEMENT)
							Log.d(CoreConfig.LOG_TAG,"BRequestGetUrlDatasRhm - startElement - Location uri=" + locationUri);
					}
				}
				else if ("profiles".equalsIgnoreCase(a_Tag))
				{
					_current = "profiles";

					if (a_Attributes != null)
					{
						profileUri = a_Attributes.get("uri");
						if (LOCAL_DEBUG_ELEMENT)
							Log.d(CoreConfig.LOG_TAG,"BRequestGetUrlDatasRhm - startElement - Profile uri=" + profileUri);
					}
				}

				if (LOCAL_DEBUG_ELEMENT)
					Log.d(CoreConfig.LOG_TAG,"BRequestGetUrlDatasRhm - startElement - current: " + a_Tag);
			}
		}
	}

	@Override
	public void endElement(String a_Tag)
	{
		_current = null;
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUrlDatasRhm - endElement - current: " + a_Tag);
	}

	@Override
	public void dataElement(String a_Data)
	{
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUrlDatasRhm - dataElement - current: " + _current + " - a_Data: " + a_Data);
	}
	
	@Override
	public String getSuffixUrl()
	{
		return null;
	}

	@Override
	public void saveResponse()
	{
		// 304: data not modified on the server side
		if(_iHttpStatusCode == 304)
		{
			// On 304 nothing is written to preferences, so previously saved URLs stay in force;
			// the response still carries profileUri.
			setResponse(0, profileUri, 0);
		}
		else
		{
			if(checkError())
				return;

			// All three keys are put before a single commit, and only that commit's result decides
			// between code 0 and code -2 with 30.
			SharedPreferencesManager prefsmanager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
			prefsmanager.putString("prefurlcommand", commandUri);
			prefsmanager.putString("prefurlprofile", profileUri);
			prefsmanager.putString("prefurllocation", locationUri);
			if(prefsmanager.commit())
				setResponse(0, profileUri, 0);
			else
				setResponse(-2, profileUri, 30);
		}
	}

	@Override
	public String getServiceUrl()
	{
		String url = null;
		// Takes the first string parameter unchanged as the whole service URL.
		url = _stringParameters[0];
		
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUrlDatasRhm - getServiceUrl - Url=" + url);
		
		return url;
	}

	@Override
	public int getMethod()
	{
		return 0;
	}

}
