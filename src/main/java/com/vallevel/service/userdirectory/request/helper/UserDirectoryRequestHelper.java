/*
 * Queues user-directory requests through the base helper, one public method per request kind. Each
 * method gets a request id from getOperationId, using a numeric type code and some of its
 * arguments. It then calls insertRequest with the factory built in the constructor, the same type
 * code and a second numeric code. The remaining arguments are five string slots, five -1 values
 * and an optional Bundle. Plain reads pass URLs and credentials in the string slots, while the
 * device-agent and account methods put their data in a Bundle and leave those slots null.
 */
package com.vallevel.service.userdirectory.request.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.BAbstractRequestHelper.IResponseReceiver;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.tools.DateTools;

public class UserDirectoryRequestHelper extends BAbstractRequestHelper
{

	/* Debug */
	private static boolean			debug	= UserDirectoryManager.LOCAL_DEBUG;

	/**
	 * One factory per helper, handed to every insertRequest call.
	 */
	private UserDirectoryRequestFactory _aUserDirectoryRequestFactory;
	
	// Constructeur
	public UserDirectoryRequestHelper(
			Context a_context,
			RequestManager$RequestManagerShareObject a_requestManagerShareObject, IResponseReceiver a_iResponseReceiver){
		super(a_context,a_requestManagerShareObject,a_iResponseReceiver);
		_aUserDirectoryRequestFactory = new UserDirectoryRequestFactory();
	}
	
	public final void getUserDirectoryRoot(String url,
			String path,String login,String msisdn,String relatedUrl) {
		if (debug)
			Log.i(CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - getUserDirectoryRoot");
		// The id is built from path and login only, not from url, msisdn or relatedUrl.
		int a_iRequestId = getOperationId( 12, new String[]{path, login});
		// A non-empty relatedUrl replaces path, so an empty or null relatedUrl sends path
		// unchanged.
		String a_stringPath = TextUtils.isEmpty(relatedUrl) ? path : relatedUrl;
		
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				12,
				6, url, a_stringPath, login, msisdn, null, 
				-1, -1, -1, -1, -1, null);
	}

	/**
	 * Unlike getUserDirectoryRoot, the chosen path goes in the first string slot, where that
	 * method passes url, and the two tokens fill the last two string slots.
	 */
	public final void getUserInformation(String path,
			String login,String msisdn, String relatedUrl,String token,String token2) {
		if (debug)
			Log.d(CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - getUserInformation");
		// relatedUrl is part of the id even when it is empty and path is sent instead.
		int a_iRequestId = getOperationId( 11,
				new String[]{path, login,
							 relatedUrl});

		String a_stringPath = TextUtils.isEmpty(relatedUrl)? path : relatedUrl;
		
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				11,
				6, a_stringPath, login, msisdn, token, token2, 
				-1, -1, -1, -1, -1, null);		
	}
	
	public final void getDeviceKey(String path) {
		if(debug) Log.d(CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - getDeviceKey");
		// With an empty key array every call gets its id from the type code alone, whatever path
		// is; the same holds for getDeployment and getDeviceAgents.
		int a_iRequestId = getOperationId( 13, new String[]{});
		
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				13,
				6, path, null, null, null, null, -1, -1, -1, -1, -1, null);		
	}

	public final void getDeployment(String path) {
		if(debug) Log.d(CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - getDeployment");
		int a_iRequestId = getOperationId( 14, new String[]{});
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				14,
				6, path, null, null, null, null, -1, -1, -1, -1, -1, null);		
	}
	
	public final void getDeviceAgents(String path) {
		if(debug) Log.d(CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - getDeviceAgents");
		int a_iRequestId = getOperationId( 15, new String[]{});
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId, 
				15, 
				6, path, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	/**
	 * The login travels in the first string slot, where other methods pass a URL.
	 */
	public final void forgotPassword(String login){
		if(debug) Log.d(CoreConfig.LOG_TAG, "UserDirectoryRequestHelper - forgotPassword - email=" + login);
		int a_iRequestId = getOperationId(16, new String[]{login});
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId, 16, 6, login, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	public final void getSummary(String urlSummary) {
		if(debug) Log.d( CoreConfig.LOG_TAG, "UserDirectoryRequestHelper - getSummary");
		// getSummary and getRemoteAccounts take the same URL argument and differ only in type
		// code, 17 versus 46.
		int a_iRequestId = getOperationId(17, new String[0]);
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId, 
				17, 
				4, urlSummary,
				null,null,null,null,-1,-1,-1,-1,-1,null);
	}
	public final void getRemoteAccounts(String urlSummary) {
		if(debug) Log.d( CoreConfig.LOG_TAG, "UserDirectoryRequestHelper - getRemoteAccounts");
		int a_iRequestId = getOperationId(46, new String[0]);
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId, 
				46, 
				4, urlSummary,
				null,null,null,null,-1,-1,-1,-1,-1,null);
	}
	
	/**
	 * Every value travels in the Bundle and the string slots are null. Optional values are left
	 * out rather than sent empty: a negative batteryLevel or signalStrength, for example -1, adds
	 * no key. roaming is stored as the int 1 only when true, and the status date is dropped when
	 * DateTools.formatStatusDate returns null.
	 */
	public final void createDeviceAgent(final String urlDeviceAgent, final String deviceId, final String msisdn, 
			final boolean forceValidation, boolean useStandardPort, String text, String smscode, 
			final int batteryLevel, final String networkType, final int signalStrength, final boolean roaming, final long statusDate) {
		if (debug)
			Log.d( CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - createDeviceAgent");
		int a_iRequestId = getOperationId( 19,
				new String[]{"true", deviceId, msisdn});
		
		final Bundle bundle = new Bundle();
		bundle.putBoolean("create", true);
		// deviceId is stored under deviceType and msisdn under addressMsisdn.
		bundle.putString("deviceType", deviceId);
		bundle.putString("addressMsisdn", msisdn);	
		bundle.putString("urlDeviceAgent", urlDeviceAgent);
		bundle.putBoolean("forceValidation", forceValidation);
		bundle.putBoolean("useStandardPort", useStandardPort);
		if (!TextUtils.isEmpty(text)) {
			bundle.putString("text", text);
		}
		if (!TextUtils.isEmpty(smscode)) {
			bundle.putString("smscode", smscode);
		}
		if (batteryLevel >= 0) {
			bundle.putInt("batteryLevel", batteryLevel);
		}
		if (!TextUtils.isEmpty(networkType)) {
			bundle.putString("networkType", networkType);
		}
		if (signalStrength >= 0) {
			bundle.putInt("signalStrength", signalStrength);
		}
		if (roaming) {
			bundle.putInt("roaming", 1);
		}
		String statusDateStr = DateTools.formatStatusDate(statusDate);
		if (statusDateStr != null) {
			bundle.putString("statusRespDate", statusDateStr);
		}
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				19,
				4, null, null, null, null, null, -1, -1, -1, -1, -1, bundle);
	}

	
	/**
	 * Shares type code 20 with updateDeviceAgentFull, but builds the id from the token alone and
	 * sends only the token and URL, each only when non-empty.
	 */
	public final void updateDeviceAgentToken(final String urlDeviceAgent, final String token) {
		if (debug) Log.d( CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - updateDeviceAgent");
		int a_iRequestId = getOperationId( 20,
				new String[]{token});
		
		final Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(token)) {
			bundle.putString("addressToken", token);
		}
		if (!TextUtils.isEmpty(urlDeviceAgent)) {
			bundle.putString("urlDeviceAgent", urlDeviceAgent);
		}
		
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				20,
				4, null, null, null, null, null, -1, -1, -1, -1, -1, bundle);
	}
	
	/**
	 * Uses the same Bundle layout as createDeviceAgent, without the create flag and with
	 * addressToken added. addressMsisdn is always put, even when null, while deviceType,
	 * addressToken and urlDeviceAgent are put only when non-empty.
	 */
	public final void updateDeviceAgentFull(final String urlDeviceAgent, final String deviceId, 
			final String msisdn, final String token, 
			final boolean forceValidation, boolean useStandardPort, String text, String smscode,
			final int batteryLevel, final String networkType, final int signalStrength, final boolean roaming, final long statusDate) {
		if (debug) Log.d( CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - updateDeviceAgent");
		int a_iRequestId = getOperationId( 20,
				new String[]{deviceId, msisdn, token});
		
		final Bundle bundle = new Bundle();
		if (!TextUtils.isEmpty(urlDeviceAgent)) {
			bundle.putString("urlDeviceAgent", urlDeviceAgent);
		}
		if (!TextUtils.isEmpty(token)) {
			bundle.putString("addressToken", token);
		}
		if (!TextUtils.isEmpty(deviceId)) {
			bundle.putString("deviceType", deviceId);
		}
		bundle.putString("addressMsisdn", msisdn);
		bundle.putBoolean("forceValidation", forceValidation);
		bundle.putBoolean("useStandardPort", useStandardPort);
		if (!TextUtils.isEmpty(text)) {
			bundle.putString("text", text);
		}
		if (!TextUtils.isEmpty(smscode)) {
			bundle.putString("smscode", smscode);
		}
		if (batteryLevel >= 0) {
			bundle.putInt("batteryLevel", batteryLevel);
		}
		if (!TextUtils.isEmpty(networkType)) {
			bundle.putString("networkType", networkType);
		}
		if (signalStrength >= 0) {
			bundle.putInt("signalStrength", signalStrength);
		}
		if (roaming) {
			bundle.putInt("roaming", 1);
		}
		String statusDateStr = DateTools.formatStatusDate(statusDate);
		if (statusDateStr != null) {
			bundle.putString("statusRespDate", statusDateStr);
		}
		
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				20,
				4, null, null, null, null, null, -1, -1, -1, -1, -1, bundle);
	}
	
	/**
	 * The Bundle keys match those read by BRequestUserProvisionning.getBodyParameters. No token
	 * key is set and no middleName is given, and text is put even when null or empty. login is not
	 * part of the operation id.
	 */
	public final void userProvisionning(String login,String password,String email, String firstName, String lastName, String msisdn, boolean useStandardPort,String text){
		if(debug) Log.d( CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - userProvisionning");
		int a_iRequestId = getOperationId( 18,
				new String[]{password, email, firstName, lastName, msisdn});
		
		final Bundle bundle = new Bundle();
		bundle.putString("login", login);
		bundle.putString("password", password);
		bundle.putString("email", email);
		bundle.putString("firstName", firstName);
		bundle.putString("lastName", lastName);
		bundle.putString("msisdn", msisdn);
		bundle.putBoolean("useStandardPort", useStandardPort);
		bundle.putString("text", text);
		
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				18, 
				3, 
				null, null, null, null,null,-1, -1, -1, -1, -1,bundle);
	}

	/**
	 * Carries smscode, token, locale and timeZone. In BRequestUserProvisionning a token entry is
	 * what selects token mode, with the token itself used as the service URL.
	 */
	public final void finalizeAccount(String smsCode,String token,String locale, String timeZone) {
		if(debug) Log.d( CoreConfig.LOG_TAG , "UserDirectoryRequestHelper - finalizeAccount");
		int a_iRequestId = getOperationId( 21,
				new String[]{smsCode, token});
		
		final Bundle bundle = new Bundle();
		bundle.putString("smscode", smsCode);
		bundle.putString("token", token);
		bundle.putString("locale", locale);
		bundle.putString("timeZone", timeZone);
		
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId,
				21, 
				3, 
				null, null, null, null,null,-1, -1, -1, -1, -1, bundle);
	}

	public final void getRhmDatasUrl(String serviceUrl)
	{
		if (debug)
			Log.d( CoreConfig.LOG_TAG, "UserDirectoryRequestHelper - getRhmDatasUrl");

		// Only serviceUrl is used for the id.
		int a_iRequestId = getOperationId(22, new String[]{serviceUrl});
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId, 
				22, 3,
				serviceUrl, null, null, null, null, -1, -1, -1, -1, -1,
				null);
	}

	public final void getProfile(String serviceUrl)
	{
		if (debug)
			Log.d( CoreConfig.LOG_TAG, "UserDirectoryRequestHelper - getProfile");
		int a_iRequestId = getOperationId(23, null);
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId, 
				23, 3,
				serviceUrl, null, null, null, null, -1, -1, -1, -1, -1, null);
	}
	
	/**
	 * All six arguments go into the id, but addressBookUrl reaches the request only through the
	 * Bundle, as urladdressbook, and only when non-empty. Otherwise an empty Bundle, not null, is
	 * passed.
	 */
	public final void getFullDataUris(final String url, final String path, final String login, final String msisdn, final String token, final String addressBookUrl){
		if(debug) Log.d(CoreConfig.LOG_TAG, "UserDirectoryRequestHelper - getFullDataUris");
		final int a_iRequestId = getOperationId(45, 
				new String[]{url, path, login, msisdn, token, addressBookUrl});
		final Bundle bundle = new Bundle();
		if(!TextUtils.isEmpty(addressBookUrl)){
			bundle.putString("urladdressbook", addressBookUrl);
		}
		super.insertRequest(_aUserDirectoryRequestFactory, a_iRequestId, 45, 3, 
				url, path, login, msisdn, 
				token, -1, -1, -1, -1, -1, 
				bundle);
	}
}
