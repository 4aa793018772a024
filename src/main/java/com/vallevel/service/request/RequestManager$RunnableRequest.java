/*
 * Wraps one queued request so a thread pool can execute it. The constructor builds a
 * TRequestHandle from the request data. initialise() creates the connector through the factory
 * class named in that data and configures it from the manager and the data. run() asks the manager
 * whether a launch is allowed, registers the connector in the manager's ongoing map under its
 * operation id, then executes it. initialise() must come before run(): if it returned false,
 * _request stays null and run() does nothing.
 */
package com.vallevel.service.request;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

class RequestManager$RunnableRequest implements Runnable {

	final RequestManager _requestManager ;
	RequestManager$RequestManagerShareObject _requestManagerShareObject ;
	TRequestData _requestData ;
	BAbstractRequestConnector _request ;
	int _nbAttempts ;
	/**
	 * Stays 0 until initialise() copies the connector's own value.
	 */
	int _threadPoolClass ;
	RequestManager$TRequestHandle _requestOperation ;

	public RequestManager$RunnableRequest(RequestManager a_Manager, RequestManager$RequestManagerShareObject a_RequestManagerShareObject, TRequestData a_RequestData, int a_NbAttempts) {
		_requestManager = a_Manager;
		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.LOG_TAG, "RequestManager - RunnableRequest - Create a new RunnableRequest for operation ID = " + a_RequestData.OperationId);
		}
		_requestManagerShareObject = a_RequestManagerShareObject ;
		_requestData = a_RequestData;
		_nbAttempts = a_NbAttempts;
		_threadPoolClass = 0 ;
		// This handle is what run() passes to addRetryOperation when the manager refuses the
		// launch.
		_requestOperation = new RequestManager$TRequestHandle(a_Manager, _requestData.OperationId, _requestData.RetryPolicy, _nbAttempts) ;
	}

	public RequestManager$TRequestHandle getHandle() {
		return _requestOperation;}
	/**
	 * initialise the request connector with request_data and context,
	 * get Threadpool Class 
	 * @return True if _request is correctly initialised
	 */
	public boolean initialise() {
		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.LOG_TAG, "RequestManager - initialise");
		}

		// Null when the factory name is empty or any step of building the connector threw.
		_request=createRequest(_requestData);
		if(_request !=null){
			_request.setContext(_requestManager._context);
			_request.setRequestManager(_requestManagerShareObject);
			_request.setServiceUrl(_requestManager._serviceUrl);
			_request.setOperationId(_requestData.OperationId);
			_request.setRequestType(_requestData.RequestType);
			_request.setRequestMode(_requestData.RequestMode);
			// init the connector with parameters and attachment 
			_request.setParameters(_requestData.getStringParameters(),_requestData.getIntParameters(),_requestData.getLongParameters(),_requestData.getBundleparameter());
			// Only read after a connector exists, so a failed initialise leaves the pool class at
			// 0.
			_threadPoolClass = _request.getThreadPoolClass();
		}
		return _request != null;
	}


	@Override
	public void run() {
		if (RequestManager.LOCAL_DEBUG) {
			Log.d(CoreConfig.LOG_TAG, "RequestManager - RunnableRequest - execution of the Request");
		}

		// Null if initialise() was never called or failed.
		if (_request != null) {
			// Every run starts at status 1 with the retried flag cleared; the refusal branch below
			// may overwrite both.
			_request.setStatusCode(1);
			_request.setRetried(0);

			int error = _requestManager.canLaunchRequest() ;
			if (error != 0) {
				_request.setStatusCode(-2);
				_request.setErrorType(error);
				
				if(CoreConfig.DEBUG){
					Log.d(CoreConfig.LOG_TAG, "RequestManager - run - cannot launch request, with error: " + error);				
				}
				
				// The retried flag is set only when the manager accepted the handle for a retry.
				if (_requestManager.addRetryOperation(_requestOperation,error) == true) {
					_request.setRetried(1) ;
				}
			}

			// The put happens under the map's own lock, with a dump of the map logged before and
			// after it.
			synchronized (_requestManager._ongoingConnectors) {
				_requestManager.dumpOngoingConnectors("run: will add connector for operationID = " + _requestData.OperationId) ;
				_requestManager._ongoingConnectors.put(_requestData.OperationId, _request) ;
				_requestManager.dumpOngoingConnectors("run: connector for operationID = " + _requestData.OperationId + " added") ;
			}
			// This line is reached whatever canLaunchRequest returned; a refusal shows only in the
			// status and error type set above.
			_request.run();
		}
	}
	/**
	 * Loads the factory by class name, so the class must be an IRequestFactory with a public
	 * no-argument constructor; any exception, including a wrong class or cast, is logged and
	 * yields null.
	 */
	private BAbstractRequestConnector createRequest(TRequestData a_RequestData) {
		BAbstractRequestConnector request = null;
		String factoryName =  a_RequestData.RequestFactory;
		if(TextUtils.isEmpty(factoryName) ){
			Log.e(CoreConfig.LOG_TAG,"RequestManager -  createRequest factory empty");
		}else{
			try {
				request = ((IRequestFactory)Class.forName(factoryName).newInstance()).newRequest(_requestManager._context, a_RequestData.RequestType);
			} catch (Exception e) {
				Log.e(CoreConfig.LOG_TAG,"RequestManager - ", e);
				request=null;
			} 
		}
		if(request != null){
			// An auth token takes precedence; username and password are used only when there is no
			// token, and the msisdn is added independently of both.
			if(_requestManager._credentialsShareObject != null ){
				if(!TextUtils.isEmpty(_requestManager._credentialsShareObject.getAuthToken())){
					request.setAuthtoken(_requestManager._credentialsShareObject.getAuthToken());
				}else{
					if(!TextUtils.isEmpty(_requestManager._credentialsShareObject.getUsername())){
						request.setCredentials(_requestManager._credentialsShareObject.getUsername(), _requestManager._credentialsShareObject.getPassword());
					}
				}
				if(!TextUtils.isEmpty(_requestManager._credentialsShareObject.getMsisdn())){
					request.setMsisdn(_requestManager._credentialsShareObject.getMsisdn());
				}
			}

			// Runs only on a built connector and after credentials are set.
			request.initialize();

		}


		return request;
	}
}
