/*
 * Requests a user's directory record as XML and turns it into a UserDirectoryInfos plus a set of
 * service URLs. setParameters must run first, because it chooses auto-login when neither of the
 * first two string parameters is set. That flag then steers getRequestParameters (credentials only
 * outside auto-login), getEtag (an etag only in auto-login) and saveResponse. During parsing,
 * startElement sets _current and creates services, dataElement stores text according to _current,
 * and endElement falls back to services while inside a services block. saveResponse compares with
 * the stored record on auto-login, saves to the database and preferences, and returns the remote
 * handset management data URI.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.service.userdirectory.UserDirectoryService;
import com.vallevel.service.userdirectory.UserDirectoryTables;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.Map;

public class BRequestGetUserInfo extends BAbstractRequestXmlConnector
{

	/**
	 * Service whose child elements are being parsed; replaced by each service start tag and read
	 * by dataElement for serviceStatus and serviceType.
	 */
	private UserDirectoryService currentService;
	private boolean autoLogin = false;
	/**
	 * True between the services start and end tags; endElement uses it to fall back to services
	 * instead of null.
	 */
	private boolean inServices = false;
	private String syncHistoryUrl = null;
	private String deviceAgentUrl = null;
	private String summaryUrl = null;
	private String accountUrl = null;
	/**
	 * Data URIs of the SMS, MMS, call log, filer and address book services, copied from the
	 * current service when its serviceType text matches, and written to preferences by
	 * saveInDatabase.
	 */
	private String smsUrl = null;
	private String mmsUrl = null;	
	private String callLogUrl = null;
	private String filerUrl = null;
	private String addressBookUrl = null;
	private UserDirectoryInfos userInfos = new UserDirectoryInfos();
	/**
	 * Parsed msisdn and login text, kept outside userInfos and used only by saveMandatoryData when
	 * passing credentials to the request manager object.
	 */
	private String msisdn;
	private String login;

	@Override
	public void startElement(String a_Tag, Map<String, String> a_Attributes)
	{
		if (!TextUtils.isEmpty(a_Tag))
		{
			if (a_Tag.equalsIgnoreCase("html"))
				_errorType = 1;
			else
			{
				if ("User".equalsIgnoreCase(a_Tag))
				{
					_current = "User";

					if (a_Attributes != null)
					{
						// The User etag is saved with the record and compared against the stored
						// one on auto-login.
						userInfos.etag = a_Attributes.get("etag");
					}
				}
				else if ("cosId".equalsIgnoreCase(a_Tag))
					_current = "cosId";
				else if ("userStatus".equalsIgnoreCase(a_Tag))
					_current = "userStatus";
				
				else if ("userUris".equalsIgnoreCase(a_Tag))
					_current = "userUris";
				else if ("syncHistory".equalsIgnoreCase(a_Tag))
					_current = "syncHistory";
				else if ("email".equalsIgnoreCase(a_Tag))
					_current = "email";
				else if ("firstName".equalsIgnoreCase(a_Tag))
					_current = "firstName";
				else if ("lastName".equalsIgnoreCase(a_Tag))
					_current = "lastName";
				else if ("middleName".equalsIgnoreCase(a_Tag))
					_current = "middleName";
				else if ("locale".equalsIgnoreCase(a_Tag))
					_current = "locale";
				else if ("msisdn".equalsIgnoreCase(a_Tag))
					_current = "msisdn";
				else if ("login".equalsIgnoreCase(a_Tag))
					_current = "login";
				else if ("deviceAgent".equalsIgnoreCase(a_Tag))
					_current = "deviceAgent";
				else if ("services".equalsIgnoreCase(a_Tag))
				{
					inServices = true;
					_current = "services";
				}
				else if ("service".equalsIgnoreCase(a_Tag))
				{
					// Each service tag adds a new entry at once, so a service without attributes
					// is still kept, with null uri, data uri and etag.
					currentService = new UserDirectoryService();
					userInfos.services.add(currentService);
					if (a_Attributes != null)
					{
						currentService.uri = a_Attributes.get("uri");
						currentService.dataUri = a_Attributes.get("data-uri");
						currentService.etag = a_Attributes.get("etag");
					}
					_current = "service";
				}
				else if ("serviceStatus".equalsIgnoreCase(a_Tag))
					_current = "serviceStatus";
				else if ("serviceType".equalsIgnoreCase(a_Tag))
					_current = "serviceType";
				else if ("dataSummary".equalsIgnoreCase(a_Tag)){
					_current = "dataSummary";
				}
				else if ("summary".equalsIgnoreCase(a_Tag)){
					_current = "summary";
				}
				else if ("account".equalsIgnoreCase(a_Tag)){
					_current = "account";
				}
				else
					_current = a_Tag;
				
				
				if (LOCAL_DEBUG_ELEMENT)
					Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - startElement - current: " + a_Tag);
			}
		}
	}

	@Override
	public void endElement(String a_Tag)
	{
		// Closing any child inside services returns _current to services, not null, so text
		// arriving after a child ends is not credited to that child. Closing services clears both
		// the flag and _current.
		if ("service".equalsIgnoreCase(a_Tag))
			_current = "services";
		else if ("services".equalsIgnoreCase(a_Tag))
		{
			inServices = false;
			_current = null;
		}
		else if(inServices)
		{
			_current = "services";
		}
		else{
			_current = null;
		}
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - endElement - current: " + a_Tag);
	}

	@Override
	public void dataElement(String a_Data)
	{
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - dataElement - current: " + _current + " - a_Data: " + a_Data);

		// Empty text, or text outside any tracked element, is dropped before matching.
		if (TextUtils.isEmpty(a_Data) || TextUtils.isEmpty(_current))
			return;

		// cosId text goes through Integer.parseInt, so it must be a plain decimal integer such as
		// 12.
		if (_current.equalsIgnoreCase("cosId"))
			userInfos.cosId = Integer.parseInt(a_Data);
		else if (_current.equalsIgnoreCase("userStatus"))
			userInfos.userStatus = a_Data;
		
		else if (_current.equalsIgnoreCase("syncHistory"))
			syncHistoryUrl = a_Data;
		else if (_current.equalsIgnoreCase("email"))
			userInfos.email = a_Data;
		else if (_current.equalsIgnoreCase("firstName"))
			userInfos.firstName = a_Data;
		else if (_current.equalsIgnoreCase("lastName"))
			userInfos.lastName = a_Data;
		else if (_current.equalsIgnoreCase("middleName"))
			userInfos.middleName = a_Data;
		else if (_current.equalsIgnoreCase("locale"))
			userInfos.locale = a_Data;
		else if (_current.equalsIgnoreCase("msisdn"))
			msisdn = a_Data;
		else if (_current.equalsIgnoreCase("login"))
			login = a_Data;
		else if (_current.equalsIgnoreCase("deviceAgent"))
			deviceAgentUrl = a_Data;
		else if (_current.equalsIgnoreCase("serviceStatus"))
			currentService.serviceStatus = a_Data;
		else if (_current.equalsIgnoreCase("serviceType"))
		{
			// The data URI was already read from the data-uri attribute in startElement. Type
			// matching here is exact and case-sensitive: SMS matches, sms does not.
			currentService.serviceType = a_Data;
			if(a_Data.equals("SMS"))
			{
				smsUrl=currentService.dataUri;
			}
			else if(a_Data.equals("MMS"))
			{
				mmsUrl = currentService.dataUri;
			}
			else if(a_Data.equals("CALL_LOG"))
			{
				callLogUrl = currentService.dataUri;
			}
			else if(a_Data.equals("FILER"))
			{
				filerUrl = currentService.dataUri;
			}
			else if(a_Data.equals("ADDRESSBOOK"))
			{
				addressBookUrl = currentService.dataUri;
			}
		}
		else if (_current.equalsIgnoreCase("dataSummary"))
			summaryUrl = a_Data;
		else if (_current.equalsIgnoreCase("summary"))
			summaryUrl = a_Data;
		else if (_current.equalsIgnoreCase("account"))
			accountUrl = a_Data;
		else
		{
			if (LOCAL_DEBUG_ELEMENT)
				Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - dataElement - tag not managed: " + _current );
		}
	}
	
	@Override
	public String getSuffixUrl()
	{
		return null;
	}

	@Override
	public void saveResponse()
	{
		Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveResponse");
		// A 304 counts as success only on auto-login, the only mode in which getEtag returns an
		// etag. In credential mode a 304 falls through to checkError.
		if(autoLogin && _iHttpStatusCode == 304)
		{
			setResponse(0, null, 0);
		}
		else
		{
			if(checkError())
				return;

			if(autoLogin)
			{
				// needSave turns true once any compared field differs; each boolean named
				// NotUpdated is true when the stored and parsed values differ.
				boolean needSave = false;
				// Check userInfos value from the user directory db
				UserDirectoryInfos userInfosDb = UserDirectoryTools.getUserInfos(_context);
				if(userInfosDb != null)
				{
					// Check if the _blackListed has changed
					boolean blackListedNotUpdated = userInfosDb.blackListed != userInfos.blackListed;
					if(blackListedNotUpdated)
						needSave = true;

					boolean cosIdNotUpdated = userInfosDb.cosId != userInfos.cosId;
					if(cosIdNotUpdated)
						needSave = true;

					// TextUtils.equals treats two nulls as equal, so a field missing from both the
					// response and the database is not counted as a change.
					boolean statusNotUpdated = !TextUtils.equals(userInfosDb.userStatus, userInfos.userStatus);
					if(statusNotUpdated)
						needSave = true;

					boolean emailNotUpdated = !TextUtils.equals(userInfosDb.email, userInfos.email);
					if(emailNotUpdated)
						needSave = true;

					boolean firstNameNotUpdated = !TextUtils.equals(userInfosDb.firstName, userInfos.firstName);
					if(firstNameNotUpdated)
						needSave = true;

					boolean lastNameNotUpdated = !TextUtils.equals(userInfosDb.lastName, userInfos.lastName);
					if(lastNameNotUpdated)
						needSave = true;

					boolean middleNameNotUpdated = !TextUtils.equals(userInfosDb.middleName, userInfos.middleName);
					if(middleNameNotUpdated)
						needSave = true;

					boolean localeNotUpdated = !TextUtils.equals(userInfosDb.locale, userInfos.locale);
					if(localeNotUpdated)
						needSave = true;

					boolean etagNotUpdated = !TextUtils.equals(userInfosDb.etag, userInfos.etag);
					if(etagNotUpdated)
						needSave = true;

					// A user status change takes precedence over a class of service change
					int resForUi = 0;
					// Both checks run in order. When cosId and status both change, resForUi ends
					// at 40000010; with only a cosId change it is 40000011; with neither it stays
					// 0.
					if(cosIdNotUpdated)
						resForUi = 40000011;
					if(statusNotUpdated)
						resForUi = 40000010;

					// URL preferences and the authenticator hand-off are refreshed on every
					// auto-login that reaches here, even when nothing differs and the database is
					// not written.
					saveMandatoryData();
					if(!needSave)
					{
						// Code 5 with no data reports that the stored record already matches.
						setResponse(5, null, 0);
					}
					else
					{
						// Auto login success, save data and send UI notification.
						if(saveInDatabase())
						{
							setResponse(0, getUrlRhmService(), resForUi);
						}
						else
						{
							setResponse(-2, null, 30);
						}
					}
                }
				else
				{
					// Auto-login needs a stored record to compare against. Without one, the
					// response is -2 with 30 and nothing is saved, not even mandatory data.
					Log.e(CoreConfig.LOG_TAG, "BRequestGetUserInfo - saveResponse - error: database users is empty.");
					setResponse(-2, null, 30);
				}

			}
			else
			{	
				// Credential login always saves without comparing, and reports 0 as the UI code.
				saveMandatoryData();
				// Login and password identification
				if(saveInDatabase())
					setResponse(0, getUrlRhmService(), 0);
				else
					setResponse(-2, null, 30);
			}

		}
	}

	@Override
	public String getServiceUrl()
	{
		String url = null;
		// The request URL is the fourth string parameter; when it is empty the method logs and
		// returns null.
		if(!TextUtils.isEmpty(_stringParameters[3])){
			url = _stringParameters[3];
		}
		else
			Log.e(CoreConfig.LOG_TAG, "BRequestGetUserInfo - getServiceUrl - Error: No url");
		
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUserInfo - getServiceUrl url=" + url);
		
		return url;
	}

	@Override
	public String getEtag()
	{
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUserInfo - getEtag");
		if(autoLogin)
		{
			// The fifth string parameter is returned as the etag only on auto-login, which matches
			// the mode in which saveResponse accepts 304.
			if(!TextUtils.isEmpty(_stringParameters[4]))
			{
				Log.d(CoreConfig.LOG_TAG, "BRequestGetUserInfo - getEtag : " + _stringParameters[4]);
				return _stringParameters[4];
			}
			else if(CoreConfig.DEBUG)Log.w(CoreConfig.LOG_TAG, "BRequestGetUserInfo - getEtag - no etag");
		}
		return null;

	}

	@Override
	public void getRequestParameters(Map<String, String> parameters)
	{
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUserInfo - getRequestParameters");
		// Add the login/password or login/authCookie authentication
		if(!autoLogin)
		{
			// First and second parameters together are a login and password; the first alone, e.g.
			// {"abc", null, ...}, is used as an auth token. The third, if set, is the msisdn.
			if(_stringParameters[0] != null && _stringParameters[1] != null)
			{
				setCredentials(_stringParameters[0], _stringParameters[1]);
			}else if(_stringParameters[0] != null){
				setAuthtoken(_stringParameters[0]);
			}
			
			if(_stringParameters[2] != null){
			setMsisdn(_stringParameters[2]);
			}
		}
	}

	private boolean saveInDatabase()
	{
		boolean bSuccess = false;
		if(userInfos != null)
		{
			Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveInDatabase - _blackListed=" +userInfos.blackListed + " _cosId=" + userInfos.cosId + "_userStatus=" + userInfos.userStatus
					 + " - _email=" + userInfos.email + " - _firstName=" + userInfos.firstName + " - _lastName=" + userInfos.lastName
					+ " - _middleName=" + userInfos.middleName + "- _locale=" + userInfos.locale + " - _msisdn=" + _msisdn + " - _etag=" + userInfos.etag);

			// dataValues and columns pair up by index, for example index 5 is middleName into
			// middlename, so a new field must go at the same position in both arrays.
			String dataValues[] = {
			        String.valueOf(userInfos.blackListed),
			        String.valueOf(userInfos.cosId),
			        userInfos.userStatus,
			        userInfos.email,
			        userInfos.firstName,
			        userInfos.middleName,
			        userInfos.lastName,
					userInfos.locale,
					userInfos.etag
					};

			String columns[] = {
					"blacklisted",
					"classofservice",
					"userstatus",
					"email",
					"firstname",
					"middlename",
					"lastname",
					"locate",
					"etag"};
			
			// bSuccess starts from the user row result. Each non-null service leaves it unchanged,
			// and a null service forces it to false even if the rest are written.
			bSuccess = UserDirectoryTools.saveUserInfos(_context, columns, dataValues);
			
			for(UserDirectoryService s : userInfos.services)
			{
				if(s != null)
				{
					Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveInDatabase - service._uri=" +s.uri + " service._serviceStatus="
							+ s.serviceStatus+ " - service._serviceType=" + s.serviceType);
					
					ContentValues values = new ContentValues();
					values.put("uri", s.uri);
					values.put("servicestatus", s.serviceStatus);
					values.put("servicetype", s.serviceType);
					// data uri and etag are put only when present, so those columns are left out
					// of the update when the response lacks them.
					if(s.dataUri != null) 
						values.put("datauri", s.dataUri);
					if(s.etag != null)
						values.put("etag", s.etag);
					// Update rows whose uri matches and insert only when none did; services are
					// not deleted here, so ones absent from the response stay stored.
					int nbServiceUpdated = _context.getContentResolver().update(UserDirectoryTables.Services.CONTENT_URI, values,
							"uri=?", new String[] { s.uri });
					
					if(nbServiceUpdated == 0)
					{
						_context.getContentResolver().insert(UserDirectoryTables.Services.CONTENT_URI, values);
					}
					bSuccess &= true;
					
				}
				else 
				{
					Log.e(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveUserInfos - service is null");
					bSuccess = false;
				}
			}
		}
		else 
		{
			Log.e(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveUserInfos - user info is null");
			bSuccess = false;
		}
		
		// The five data URIs are written whatever the database outcome, and this commit's result
		// does not change the returned value.
		SharedPreferencesManager prefsmanager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
		prefsmanager.putString("prefurlsms", smsUrl);
		prefsmanager.putString("prefurlmms", mmsUrl);
		prefsmanager.putString("prefurlcalllog", callLogUrl);
		prefsmanager.putString("prefurlfiler", filerUrl);
		prefsmanager.putString("prefurladdressbook", addressBookUrl);
		prefsmanager.commit();
		
		return bSuccess;
	}

	private String getUrlRhmService()
	{
		String urlRhm = null;
		// If several services have type REMOTE_HANDSET_MANAGEMENT, the last one's data URI wins,
		// and null is returned when none matches. This match ignores case, unlike the SMS/MMS
		// matching in dataElement.
		for(UserDirectoryService s : userInfos.services)
		{
			if("REMOTE_HANDSET_MANAGEMENT".equalsIgnoreCase(s.serviceType))
			{
				urlRhm = s.dataUri;
				Log.d(CoreConfig.LOG_TAG, "BRequestGetUserInfo - getUrlRhmService - URL RHM service = " + urlRhm);
			}
		}
		return urlRhm;
	}
	

	@Override
	public void setParameters(String[] a_StringParameters, int[] a_IntParameters, long[] a_LongParameters, Bundle a_ShareObjectParameters)
	{
		super
				.setParameters(a_StringParameters, a_IntParameters, a_LongParameters, a_ShareObjectParameters);
		
		// Check autologin
		if(_stringParameters[0] == null && _stringParameters[1] == null)
		{
			autoLogin = true;
		}
		else{
			autoLogin = false;
		}
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUserInfo - setParameters - Autologin=" + autoLogin);
		
	}

	@Override
	protected boolean isBasicAuthenticationRequired()
	{
		Log.d(CoreConfig.LOG_TAG, "BRequestGetUserInfo - isBasicAuthenticationRequired return true");
		return true;
	}
	
	private void saveMandatoryData()
	{
		Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveMandatoryData ");
		Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveInDatabase - _syncHistoryUrl=" +syncHistoryUrl
		+ " - _summaryUrl=" + summaryUrl + " - _deviceAgentUrl=" + deviceAgentUrl + " _accountUrl "+accountUrl);

		// These four URLs are written on every path that calls this method, including an
		// auto-login where nothing changed.
		SharedPreferencesManager prefsmanager = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
		prefsmanager.putString("prefurlsynchistory", syncHistoryUrl);
		prefsmanager.putString("prefurldeviceagent", deviceAgentUrl);
		prefsmanager.putString("prefurlsummary", summaryUrl);
		prefsmanager.putString("prefurlaccount", accountUrl);
		prefsmanager.commit();
		

		// no complete credentials and no auth token: pass the parsed login and msisdn to the request manager
		if(TextUtils.isEmpty(_username) || TextUtils.isEmpty(_msisdn))
		{
			if(TextUtils.isEmpty(_authToken))
			{
				Log.d(CoreConfig.LOG_TAG,"BRequestGetUserInfo - saveMandatoryData - notify request manager that auth cookie must be updated.");
				_requestManagerShareObject.setAuthenticatorCookie(login, _password, msisdn, _authToken);
			}
		}
	}
}
