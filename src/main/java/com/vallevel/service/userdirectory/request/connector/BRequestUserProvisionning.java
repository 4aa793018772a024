/*
 * Builds and handles a form-encoded user-provisioning request on top of the mobile connector base
 * class. getServiceUrl chooses the target. A "token" bundle entry selects token mode; otherwise a
 * stored create-user URL is used. That choice, kept in tokenMode, then steers getBodyParameters,
 * checkError and saveResponse. getBodyParameters copies bundle values into fields, and
 * startElement and dataElement pick a URL out of the response body. On success, saveResponse
 * stores either the user's details or the new user URL, then passes the location URL to
 * setResponse.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestOnMobileConnector;
import com.vallevel.service.userdirectory.UserDirectoryInfos;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.Map;

public class BRequestUserProvisionning extends BAbstractRequestOnMobileConnector
{
    public static String	userResponseElement	= "userResponse";
    private String email;
    private String firstName;
    private String middleName;
    private String lastName;
    protected String smsCode;
    protected String locale;
    protected String timeZone;
    /**
     * Holds an http or https URL taken from an object element of the response body; in non-token
     * mode saveResponse overwrites it with the Location header before it is reported.
     */
    private String locationUrl;
    /**
     * Set only in token mode, from the Location header, and written to the user-directory
     * preferences.
     */
    private String userUrl;
    /**
     * Only getServiceUrl sets this, so it must run before getBodyParameters and saveResponse for
     * token mode to take effect there.
     */
    private boolean tokenMode 					= false;
    /**
     * Filled by getServiceUrl and sent as appId only when non-empty.
     */
    private String packageName 					= null;
    private boolean useStandardPort 			= false;
    private String text						= null;
    
    /**
     * Marks userResponse and object elements as current so dataElement can treat their text
     * specially; any other element goes to the base class.
     */
    public void startElement(String a_elementName, Map<String,String> a_attributes){
    	if(LOCAL_DEBUG_ELEMENT) Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - startElement");
		if("userResponse".equalsIgnoreCase(a_elementName)){
			_current = "userResponse";
		}else if("object".equalsIgnoreCase(a_elementName)){
			_current = "object";
		}else{
			super.startElement(a_elementName, a_attributes);
		}
	}
	
	public void endElement(String a_elementURI){
		if(LOCAL_DEBUG_ELEMENT) Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - endElement");
		super.endElement(a_elementURI);
	}
	
	public void dataElement(String a_Data){
		if(LOCAL_DEBUG_ELEMENT) Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - dataElement - current: " + _current + " - a_Data: " + a_Data);
		if( a_Data != null ){
			if( _current != null ){
				if( !_current.equalsIgnoreCase("userResponse") ){
					if( _current.equalsIgnoreCase("object") ){
						if(a_Data.contains("http://") || a_Data.contains("https://")){
							if(LOCAL_DEBUG_ELEMENT) Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - dataElement - url: " + a_Data);
							locationUrl = a_Data;
						}
					}else{
						super.dataElement(a_Data);
					}
				}
			}
		} 
	}
 
	/**
	 * Only logs when checkError reports a failure. On success the Location header goes to
	 * locationUrl in non-token mode or to userUrl in token mode, so in token mode the reported URL
	 * is the one parsed from the body.
	 */
	public void saveResponse()
	{
		Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - saveResponse");
		if(checkError()){
			Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - deleteInDatabase");
			if(TextUtils.isEmpty(smsCode)){
			}
		}else{
			if(!tokenMode){
				locationUrl = getResponseHeader("Location");
			}else{
				userUrl = getResponseHeader("Location");
			}
			if(CoreConfig.DEBUG) Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - saveInDatabase");
			if(!tokenMode){
				// The names and email come from getBodyParameters of this same request object; if
				// it did not run, these fields are still null and nulls are stored.
				UserDirectoryInfos userDirectoryInfos = UserDirectoryInfos.load(_context);
				userDirectoryInfos.firstName = this.firstName;
				userDirectoryInfos.lastName = this.lastName;
				userDirectoryInfos.middleName = this.middleName;
				userDirectoryInfos.email = this.email;
				
				userDirectoryInfos.save(_context);
				
				// Passes the login, password and msisdn captured in getBodyParameters to the
				// shared request object.
				_requestManagerShareObject.setAuthenticatorCookie(_username, _password, _msisdn, _authToken);
			}else{
				Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - saveInDatabase - saving url user = " + userUrl);
				SharedPreferencesManager userDirectoryManagerPreferences = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
				
				// Stored under prefurluser in the same preferences file that holds the
				// prefurlcreateuser value read by getServiceUrl.
				userDirectoryManagerPreferences.putString("prefurluser", userUrl);
				userDirectoryManagerPreferences.commit();
			}
			
			setResponse(0, locationUrl, -1);
		}
	}
	
	/**
	 * A "token" bundle entry is used directly as the URL and switches on token mode. Otherwise the
	 * stored prefurlcreateuser value is used, defaulting to an empty string, which is logged as an
	 * error but still returned. The package name for appId is also recorded here.
	 */
	public String getServiceUrl(){
		Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - getServiceUrl");
		String serviceUrl = null;
		packageName = _context.getPackageName();
		if(_bundleParameter.containsKey("token")){
			serviceUrl = _bundleParameter.getString("token");
			tokenMode = true;
		}else{
			SharedPreferencesManager userDirectoryManagerPreferences = new SharedPreferencesManager(_context, "userdirectorymanagerprefsfile");
			serviceUrl = userDirectoryManagerPreferences.getString("prefurlcreateuser", "");
			tokenMode = false;
 		}
		
		if(TextUtils.isEmpty(serviceUrl)){
			Log.e(CoreConfig.LOG_TAG , "BRequestUserProvisionning - getServiceUrl: no user-provisioning URL." );
		}else{
			Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - getServiceUrl: "  + serviceUrl );
		}
		return serviceUrl;
	}
	
	public int getMethod(){
		Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - getMethod");
		return 1;
	} 
	
 
	
	/**
	 * Runs the base class first, then copies bundle values into fields; smscode, locale and
	 * timeZone fall back to empty strings when absent. In non-token mode only msisdn,
	 * useStandardPort, text and appId are added here, while the names and email are kept for
	 * saveResponse.
	 */
	public void getBodyParameters(Map<String,String> parameterList){
		Log.d(CoreConfig.LOG_TAG , "BRequestUserProvisionning - getBodyParameters");
		super.getBodyParameters(parameterList);
		if(_bundleParameter != null){
			if(_bundleParameter.containsKey("login") ){
				_username = _bundleParameter.getString("login");
			}
			
			if(_bundleParameter.containsKey("password") ){
				_password = _bundleParameter.getString("password");
			}
			
			if(_bundleParameter.containsKey("email") ){
				this.email = _bundleParameter.getString("email");
			}
			
			if(_bundleParameter.containsKey("firstName") ){
				this.firstName = _bundleParameter.getString("firstName");
			}
			
			if(_bundleParameter.containsKey("middleName") ){
				this.middleName = _bundleParameter.getString("middleName");
			}
			
			if(_bundleParameter.containsKey("lastName") ){
				this.lastName = _bundleParameter.getString("lastName");
			}
			
			if(_bundleParameter.containsKey("msisdn") ){
				_msisdn = _bundleParameter.getString("msisdn");
				parameterList.put("msisdn", _msisdn);
			}
			
			if(_bundleParameter.containsKey("smscode") ){
				this.smsCode = _bundleParameter.getString("smscode");
			}else{
				this.smsCode = "";
			}
			
			if(_bundleParameter.containsKey("locale") ){
				this.locale = _bundleParameter.getString("locale");
			}else{
				this.locale = "";
			}
			
			if(_bundleParameter.containsKey("timeZone") ){
				this.timeZone = _bundleParameter.getString("timeZone");
			}else{
				this.timeZone = "";
			}
			// Only an explicit false is sent; a true or absent value adds nothing.
			if(_bundleParameter.containsKey("useStandardPort")){
				useStandardPort = _bundleParameter.getBoolean("useStandardPort");
				if(!useStandardPort){
					parameterList.put("useStandardPort", "false");
				}
			}
			if(_bundleParameter.containsKey("text")){
				text = _bundleParameter.getString("text");
				if(!TextUtils.isEmpty(text)){
					parameterList.put("text", text);
				}
			}
		}
		
		// Token mode sends the user data saved by an earlier non-token saveResponse, not this
		// bundle's email and names, together with the login, password and msisdn from this bundle.
		if(tokenMode){	// datas du user UserDirectoryInfos !!!
			parameterList.put("smscode", this.smsCode);
			if(!TextUtils.isEmpty(locale)){
				parameterList.put("locale", locale);
			}else{
				// Without a locale in the bundle, the device configuration locale is sent in
				// Locale.toString form, such as en_US.
				Configuration configuration = _context.getResources().getConfiguration();
				if(configuration != null){
					if(configuration.locale != null){
						parameterList.put("locale", configuration.locale.toString());
					}
				}
			}
			if(!TextUtils.isEmpty(this.timeZone)){
				parameterList.put("timeZone", this.timeZone);	
			}
			
			final UserDirectoryInfos userDirectoryInfos = UserDirectoryInfos.load(_context);
			if(userDirectoryInfos != null){
				parameterList.put("login", _username);
				parameterList.put("password", _password);
				parameterList.put("email", userDirectoryInfos.email);
				parameterList.put("firstName", userDirectoryInfos.firstName);
				parameterList.put("middleName", userDirectoryInfos.middleName);
				parameterList.put("lastName", userDirectoryInfos.lastName);
				parameterList.put("msisdn", _msisdn);	
			}else{
				Log.w(CoreConfig.LOG_TAG , "BRequestUserProvisionning - getBodyParameters: UserDirectoryInfos is null." );
			}
		}
		if(!TextUtils.isEmpty(packageName)){
			parameterList.put( "appId", packageName);
		}
	}
	
	/**
	 * The Content-Type is put before the base class runs, so a value the base class puts under the
	 * same key replaces it.
	 */
	public void getHeaders(Map<String,String> headerList){
		headerList.put("Content-Type", getContentType());
		super.getHeaders(headerList);
	}
 
	public String getContentType(){
		return "application/x-www-form-urlencoded";
	}
	
	/**
	 * A non-zero _errorType wins over the HTTP status and becomes an application error, with 1007
	 * remapped to 35 and 1002 to 409. Otherwise status 409 becomes system error 35 in token mode
	 * or 409 in non-token mode. Any 2xx status, such as 201, is success, and any other status, for
	 * example 404, is reported as a system error with that same number.
	 */
	protected boolean checkError() {
		boolean a_bIsError = false;
		if (_errorType != 0) {
			//un autre cas d'erreur
			if(_errorType == 1007){
				_errorType = 35;
			}
			if(_errorType == 1002){
				_errorType = 409;
			}
			a_bIsError = true;
			setApplicationError(_errorType);
		}else if (_iHttpStatusCode == 409) {
			if(tokenMode){
				setSystemError(35);
			}else{
				setSystemError(409);
			}
			a_bIsError = true;
		} else if ((200 <= _iHttpStatusCode) && (_iHttpStatusCode < 300)) {
			a_bIsError = false;
		} else {
			a_bIsError = true;
			setSystemError(_iHttpStatusCode);
		}
		return a_bIsError;
	}
}
