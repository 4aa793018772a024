package com.vallevel.service.request;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.BHttpClientFactory;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.service.ShareObject;

import java.util.Map;

/**
 * Handle given to connectors for reaching their RequestManager. Every accessor reads or writes the
 * manager's own fields, so a change made through one handle is seen by the manager and by every
 * other holder.
 */
public class RequestManager$RequestManagerShareObject extends ShareObject {

	final RequestManager _requestManager;

	public RequestManager$RequestManagerShareObject(RequestManager a_Manager, String a_Id, Object a_Object) {
		super(a_Id, a_Object);
		_requestManager = a_Manager;
	}

	public String getServiceUrl() {
		return _requestManager._serviceUrl;
	}

	public void setServiceUrl(String a_ServiceUrl) {
		_requestManager._serviceUrl = a_ServiceUrl;
	}

	/**
	 * add a new operation to the request manager
	 * @param a_Intent intent representing an operation 
	 * @return An Uri representing operation/task ID, or null if the intent is null
	 */
	public Uri addRequest(Intent a_Intent) {
		Uri uri = null ;
		if (a_Intent != null) {
			// A null intent never reaches the manager. The caller gets null and only an error is
			// logged.
			uri = _requestManager.myAddRequest(a_Intent);
		} else {
			Log.e(CoreConfig.LOG_TAG, "RequestManager - addRequest() a_Intent null");
		}
		return uri;
	}

	/**
	 * Delete the operation described by the intent
	 * @param a_Intent intent containing the operation to be deleted
	 */
	public void deleteRequest(Intent a_Intent) {
		_requestManager.myDeleteRequest(a_Intent);
	}

	/**
	 * Cancel an operation
	 * @param a_Intent intent representing an operation to be cancelled 
	 */
	public void cancelRequest(Intent a_Intent) {
		_requestManager.myCancelRequest(a_Intent);
	}

	/**
	 * @param a_MinNbRequest request flags; bit 0x40 selects the long connection timeout
	 * @return a http client
	 */
	public IHttpClient getHttpClient(int a_MinNbRequest) {
		IHttpClient httpClient = null;
		// Bit 0x40 of the flags selects the long timeout. For example, 0x41 uses the long timeout
		// and 0x01 the normal one.
		int connectionTimeOut = (a_MinNbRequest & 0x40) != 0 ? _requestManager._longConnectionTimeout : _requestManager._connectionTimeout;
		if (_requestManager._iHttpFactory != null)
		{
			// A configured factory takes precedence. Its client is created without the computed
			// timeout or pool size.
			httpClient = _requestManager._iHttpFactory.createHttpClient();
		}
		else
		{
			// The client is sized for both pools together. For example, 4 default plus 2
			// long-running gives 6.
			httpClient = BHttpClientFactory.createHttpClient(_requestManager._defaultPoolLength + _requestManager._longRunningTaskPoolLength ,connectionTimeOut);
		}
		return httpClient;
	}

	/**
	 * @param a_OperationId operation has been released
	 */
	public void operationRemoved(int a_OperationId) {
		_requestManager.myOperationRemoved(a_OperationId);
	}

	/**
	 * @param a_OperationId the id of operation that ends.
	 * @param a_Result result of the operation
	 * @return the result given by the request manager
	 */
	public boolean operationEnded(int a_OperationId, int a_Result) {
		return _requestManager.myOperationEnded(a_OperationId, a_Result);
	}

	/**
	 * Reset the authenticator cookie
	 */
	public void resetAuthenticatorCookie() {
		_requestManager.myResetAuthenticatorCookie();
	}

	/**
	 * Save the authenticator cookie through the credentials share object
	 * 
	 * @param a_AuthenticatorCookieName the name of the cookie to be stored
	 * @param a_AuthenticatorCookieValue the value of the cookie to be stored
	 * @param a_AuthenticatorCookieDomain the domain of the cookie to be stored
	 * @param a_AuthenticatorCookieExpire the expiry of the cookie to be stored
	 */
	public void setAuthenticatorCookie(String a_AuthenticatorCookieName, String a_AuthenticatorCookieValue, String a_AuthenticatorCookieDomain, String a_AuthenticatorCookieExpire) {

		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.LOG_TAG, "RequestManager - setAuthenticatorCookie ");
		}

		// Without a credentials object the cookie is dropped. A failed save is only logged, and no
		// caller is told either way.
		if (_requestManager._credentialsShareObject != null ) {
			if (_requestManager._credentialsShareObject.saveCookie(a_AuthenticatorCookieName, a_AuthenticatorCookieValue, a_AuthenticatorCookieDomain, a_AuthenticatorCookieExpire) == false) {
				Log.e(CoreConfig.LOG_TAG, "RequestManager - setAuthenticatorCookie: saveCookie FAILED");
			}
		}
		else {
			Log.e(CoreConfig.LOG_TAG, "RequestManager - setAuthenticatorCookie: _authenticatorCookie NULL");
		}

	}

	/**
	 * Get the connectivity status
	 * 
	 * @return true if the device has a network connectivity
	 */
	public boolean isNetworkConnected() {
		boolean result = false;
		// No phone state object is reported as not connected.
		if (_requestManager._phoneStateShareObject!= null) {
			result = _requestManager._phoneStateShareObject.isConnected();
		}
		return result;
	}

	public String getNetWorkType() {
		String result = null ;
		// Stays null when no phone state object is set.
		if (_requestManager._phoneStateShareObject != null) {
			result =  _requestManager._phoneStateShareObject.getNetWorkType() ;
		}
		return result ;
	}

	/**
	 * Get the thumbnail size 
	 * 
	 * @return the thumbnail size
	 */
	public float[] getThumbnailSize() {
		// Returns the manager's array itself, so writes to it change the size seen by every
		// connector.
		return _requestManager._thumbnailSize;
	}

    public void checkNetworkReachability()
    {
	if (_requestManager._networkShareObject != null)
	{
	    _requestManager._networkShareObject.checkReachability();
	}
    }

    public boolean isBasicAuthenticationForced() {
    	return _requestManager._bForceBasicAuthentication;
    }
    
    public Map<String, String> getHeaders(){
    	return _requestManager._headers;
    }
    public void setHeaders(Map<String, String> a_Headers){
    	// The map is assigned before saveSpecificHeaders is called, so that call runs with the new
    	// headers already in place.
    	_requestManager._headers = a_Headers;
    	_requestManager.saveSpecificHeaders();
    }
}
