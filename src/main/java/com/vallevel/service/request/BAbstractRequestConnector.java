/*
 * Runs one HTTP request as a Runnable and reports how it ended. A caller sets the URL,
 * credentials, token, operation id, parameters and the shared manager object through the setters,
 * then calls run. run builds the URL with buildUrl, merges headers, builds the body with buildBody
 * and sends it through the client taken from the shared object. It loops again after a followed
 * redirect or after a first 401 that switches on basic authentication. Subclasses supply the
 * method, suffix, headers, parameters and parsing through the abstract hooks. Failures become
 * numeric error types written through setResponse, which also updates the _statusCode and
 * _errorType fields that checkError and the non-sending branch of run read.
 */
package com.vallevel.service.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.httpclient.IHttpClient;
import com.vallevel.httpclient.IHttpResponse;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.tools.IoUtils.IStreamCopyListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * The IStreamCopyListener callbacks at the bottom only log, except onStreamCopyStart, which also
 * moves the stored request to status 2.
 */
public abstract class BAbstractRequestConnector implements IStreamCopyListener, Runnable {

    /**
     * When true, run logs every outgoing header, with the Authorization value replaced by ***.
     */
    protected final static boolean LOCAL_DEBUG = true;
    protected static boolean LOCAL_DEBUG_ELEMENT = false && CoreConfig.DEBUG;

    /* Method constants. */
    public final static int METHOD_GET = 0;
    public final static int METHOD_POST = 1;
    public final static int METHOD_PUT = 2;
	public final static int METHOD_DELETE = 3;
	/**
	 * SIMULATE takes both paths: buildUrl appends query parameters as for GET, and buildBody
	 * builds a body as for POST. run then makes no client call and parses getSimulatedResponse
	 * instead.
	 */
	public final static int METHOD_SIMULATE = 4;

    /**
     * Indexed by the METHOD_ constants, so the order must match them, e.g. METHODS[METHOD_PUT] is
     * "PUT". buildUrl uses it only for logging and falls back to the number for a method outside
     * 0..4.
     */
    public final static String[] METHODS = new String[] {
        "GET",
        "POST",
        "PUT",
        "DELETE",
		"SIMULATE"};

    /* Header constants. */
    public final static String HEADER_FIELD_LOCATION = "Location";

    public final static String PARAM_OPERATION_ID = "operationId";
    public final static String PARAM_ERROR_TYPE = "errortype";

    public final static String PARAM_FILENAME = "fileName";
    public final static String PARAM_ITEM_NAME = "itemName";
    public final static String PARAM_ITEM_URL = "itemURL";
    public final static String PARAM_FILESIZE = "fileSize";
    public final static String PARAM_FILE_TYPE = "filetype";
    public final static String PARAM_CURRENT_SIZE = "currentSize";

    public final static String PARAM_TOKEN = "token";
    /**
     * isAuthByToken treats this null value and an empty string alike, as no token.
     */
    public final static String INVALID_TOKEN_VALUE = null;

    protected String _serviceUrl;
    protected String _username;
    protected String _password;
    protected String _msisdn;
    protected String _authToken;
    protected Context _context;
    /**
     * Key for every report written through RequestTools and for the operationEnded and
     * operationRemoved calls on the shared object.
     */
    protected int _operationId;
    protected int _requestType;
    /**
     * Passed to getHttpClient in run to choose which client the shared object hands out.
     */
    protected int _requestMode;
    /**
     * Set only by a 204 reply or by a reply handled in run's general branch. Otherwise it keeps
     * whatever an earlier pass or run left there.
     */
    protected Map<String, String> _responseHeaders;
    /**
     * Zero means no error for both run and checkError; run resets it to 0 before sending.
     */
    protected int _errorType;
    protected RequestManager$RequestManagerShareObject _requestManagerShareObject;
    protected IHttpClient _client;
    /**
     * run sends only when this equals 1; any other value is echoed back through setResponse. Every
     * setResponse call overwrites it.
     */
    protected int _statusCode;

    /**
     * Stays -1 until a reply with a status arrives. It is reset at the start of each run so
     * checkError never sees a code from an earlier run.
     */
    protected int _iHttpStatusCode = -1;

    /**
     * Increased in run when operationEnded reports the operation will be played again, and passed
     * as the count to setResponse.
     */
    protected int _retried = 0;

    /**
     * Stays -1 until buildBody turns a string body into bytes. A streaming body leaves it
     * unchanged, so the size passed to post and put then comes from an overriding getInputSize or
     * stays -1.
     */
    protected long _inputSize = -1;

    /**
     * setParameters stores these array references as given, without copying; here they are only
     * read by logRequest.
     */
    public String[] _stringParameters;
    protected int[] _integerParameters;
    protected long[] _longParameters;
    protected Bundle _bundleParameter;

    public String getServiceUrl() {
        return _serviceUrl;
    }

    protected int getThreadPoolClass() {
        // By default no threadpool
        return 0;
    }

    public void setStatusCode(int a_StatusCode) {
        _statusCode = a_StatusCode;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public void setErrorType(int a_ErrorType) {
        _errorType = a_ErrorType;
    }

    public void setRetried(int a_Retried) {
        _retried = a_Retried;
    }

    public void setCredentials(String a_Username, String a_Password) {
        _username = a_Username;
        _password = a_Password;
    }

    /**
     * True for any non-empty token. run then adds the token Authorization header and does not
     * change the client's basic-authentication setting before the first send.
     */
    public boolean isAuthByToken() {
        return !TextUtils.isEmpty(_authToken);
    }

    public void setMsisdn(String a_Msisdn) {
        _msisdn = a_Msisdn;
    }

    public void setAuthtoken(String a_Authtoken) {
        _authToken = a_Authtoken;
    }

    public void setContext(Context a_Context) {
        this._context = a_Context;
    }

    public void setRequestManager(RequestManager$RequestManagerShareObject a_RequestManagerShareObject) {
        _requestManagerShareObject = a_RequestManagerShareObject;
    }

    public void setServiceUrl(String a_ServiceUrl) {
        this._serviceUrl = a_ServiceUrl;
    }

    public void setOperationId(int a_OperationId) {
        this._operationId = a_OperationId;
    }

    public void setRequestType(int a_RequestType) {
        this._requestType = a_RequestType;
    }

    public void setRequestMode(int a_RequestMode) {
        this._requestMode = a_RequestMode;
    }

    /**
     * Keeps the caller's arrays and bundle by reference, so later changes by the caller show
     * through.
     */
    public void setParameters(
            String[] a_StringParameters,
            int[] a_IntegerParameters,
            long[] a_LongParameters,
            Bundle a_bundleParameter) {
        this._stringParameters = a_StringParameters;
        this._integerParameters = a_IntegerParameters;
        this._longParameters = a_LongParameters;
        this._bundleParameter = a_bundleParameter;
    }

    public abstract void initialize();

    /**
     * The value passed as the body size to post, put and doExtraMethod.
     */
    protected long getInputSize() {
		return _inputSize;
	}

    /**
     * Called several times per run. It decides whether buildUrl appends query parameters (GET,
     * DELETE, SIMULATE) and whether buildBody makes a body (POST, PUT, SIMULATE). Values outside
     * 0..4 are sent through doExtraMethod.
     */
    public abstract int getMethod();

    /**
     * Appended to the service URL after a single "/" when the service URL does not already end
     * with one.
     */
    public abstract String getSuffixUrl();

    /**
     * Fills the map first, so the token header, If-None-Match and the shared headers added later
     * in run overwrite any keys of the same name.
     */
    public abstract void getHeaders(Map<String, String> a_RequestHeaders);

    /**
     * Read only for GET, DELETE and SIMULATE. getUrlEncoded then encodes the values but appends
     * the keys as they are.
     */
    public abstract void getRequestParameters(Map<String, String> a_RequestParameters);

    /**
     * Passed to post, put and doExtraMethod so the client can report copy progress.
     */
    public abstract IStreamCopyListener getInputStreamListener();

    public abstract String getTAGLog();

    /**
	 * Return the input stream for the body if we need a stream body
	 * @return null if you don't want a body with stream
	 */
	 public abstract InputStream getInputStreamBody();

    public abstract String getStringBody();

    /**
     * Fills the body parameters.
     *
     * @param a_BodyParameters
     */
    public abstract void getBodyParameters(Map<String, String> a_BodyParameters);

    /**
     * Returns null for GET and DELETE, and for methods outside 0..4. For POST, PUT and SIMULATE it
     * prefers the subclass stream and otherwise joins getBodyParameters into a name=value string.
     */
    public InputStream buildBody() {

        InputStream l_InputStream = null;
        if (this.getMethod() == METHOD_POST || this.getMethod() == METHOD_PUT ||this.getMethod() == METHOD_SIMULATE) {

            l_InputStream = this.getInputStreamBody();
            // A stream body wins: the body-parameter map is then never filled, and _inputSize is
            // left as it was.
            if (l_InputStream != null) {
                // Got the streaming body
            } else {

                Map<String, String> l_BodyValue = new HashMap<String, String>();
                this.getBodyParameters(l_BodyValue);

                // Values are not URL-encoded here. {"a":"1","b":"x y"} gives "a=1&b=x y" or "b=x
                // y&a=1", since HashMap iteration order is not defined.
                String l_Body = this.getParam(l_BodyValue, false).toString();
                if (CoreConfig.DEBUG) {
                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "Body - size : " + l_Body.length() + " Value : " + l_Body);
                }

                // An empty body, e.g. from an empty map, yields a null stream and leaves
                // _inputSize unchanged.
                if (!TextUtils.isEmpty(l_Body)) {
                    // getBytes() uses the platform default charset, and the size is counted in
                    // bytes, not characters: "é" adds 2 under UTF-8.
                    byte[] l_BodyBytes = l_Body.getBytes();
                    _inputSize = l_BodyBytes.length;
                    l_InputStream = new ByteArrayInputStream(l_BodyBytes);
                }
            }

        }

        return l_InputStream;
    }

    /**
     * Logs at verbose level by array index; null string entries are skipped, and for the bundle
     * only its presence is logged.
     */
    public void logRequest() {

        Log.v(CoreConfig.LOG_TAG, this.getTAGLog() + "operationId = " + _operationId);
        int i;
        if (_stringParameters != null) {
            for (i = 0; i < _stringParameters.length; i++) {
                if (_stringParameters[i] != null) {
                    Log.v(CoreConfig.LOG_TAG, this.getTAGLog() + "stringParameter" + i + " = " + _stringParameters[i]);
                }
            }
        }
        if (_integerParameters != null) {
            for (i = 0; i < _integerParameters.length; i++) {
                Log.v(CoreConfig.LOG_TAG, this.getTAGLog() + "integerParameter" + i + " = " + _integerParameters[i]);
            }
        }
        if (_longParameters != null) {
            for (i = 0; i < _longParameters.length; i++) {
                Log.v(CoreConfig.LOG_TAG, this.getTAGLog() + "longParameter" + i + " = " + _longParameters[i]);
            }
        }
        if (_bundleParameter != null) {
            Log.v(CoreConfig.LOG_TAG, this.getTAGLog() + "bundleParameter not null");
        }
    }

    /**
     * The default false keeps basic authentication off at the first send, after a redirect and on
     * a 401, because each of those checks this method.
     */
    protected boolean isBasicAuthenticationRequired() {
        return false;
    }

    public abstract int getContentLength();

    public abstract String getContentType();

    /**
     * A non-null value is sent as If-None-Match; a 304 reply then leads to onResultNotModified.
     */
    public abstract String getEtag();

    /**
     * Called with the etag even when it is null, after If-None-Match has been set and before the
     * shared headers are merged.
     */
    public abstract void setExtraEtag(String a_Etag, Map<String, String> a_Headers);

    /**
     * The return value becomes run's error flag. true makes run report status 5 with error type 0
     * through setResponse.
     */
    public abstract boolean onResultNotModified();

    /**
     * Gets the live reply stream, which run closes afterwards. In SIMULATE mode it gets
     * getSimulatedResponse, which is null by default.
     */
    public abstract void parseResponse(InputStream a_InputStreamResponse);

    /**
     * Decides only whether parseResponse runs; the stream is closed and saveResponse is called
     * either way.
     */
    public abstract boolean hasResponseToParse(InputStream a_InputStreamResponse);

    /**
     * Called after a 204, after a simulated pass, and after any reply with a body in run's general
     * branch.
     */
    public abstract void saveResponse();

    /**
     * A null return is handled like a client failure: error type 20 and a reachability check.
     */
    public abstract IHttpResponse doExtraMethod(int a_Method, String a_StringBuffer, Map<String,String> a_RequestHeaders, InputStream a_InputStreamBody, long a_Size, IStreamCopyListener a_IStreamCopyListener);

    protected InputStream getSimulatedResponse() {
        return null;
    }

    public String buildUrl() {

        Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "buildUrl");

        /* Declare an http's string buffer object. */
        StringBuilder l_StringBuffer = new StringBuilder();
        String l_UrlValue = null;
        String l_Separator = "?".intern();
        boolean l_FirstElement = false;

        /* If the service's url is set. */
        String l_ServiceUrl = this.getServiceUrl();
        if(!TextUtils.isEmpty(l_ServiceUrl)) {
            // If there is already a "?" in the url string, then the parameters
            // are appended with "&".
            if(l_ServiceUrl.indexOf(l_Separator) != -1) {
                l_FirstElement = true;
            }

            /* Append the url and define its content. */
            l_StringBuffer.append(l_ServiceUrl);

            /* Append a suffix' url if it's necessary. */
            String l_SuffixValue = this.getSuffixUrl();
            if(!TextUtils.isEmpty(l_SuffixValue)) {
                if(!l_ServiceUrl.endsWith("/")) {
                    l_StringBuffer.append("/".intern());
                }
                l_StringBuffer.append(l_SuffixValue);

                // The suffix may also contain a "?".
                if(!l_FirstElement && l_SuffixValue.indexOf(l_Separator) != -1) {
                    l_FirstElement = true;
                }
            }

            int l_Method = this.getMethod();
            // METHODS is indexed by getMethod() here; a method outside it is logged by number.
            Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "############   "
                    + (l_Method >= 0 && l_Method < METHODS.length ? this.METHODS[l_Method] : String.valueOf(l_Method))
                    + " " + l_ServiceUrl);

            // For GET, DELETE and SIMULATE requests, add the parameters at the
            // end of the url.
            if(l_Method == METHOD_GET || l_Method == METHOD_DELETE || l_Method == METHOD_SIMULATE) {

                /* Get the parameters and their values. */
                Map<String,String> l_Parameters = new HashMap<String,String>();
                // A fresh map per call, so the subclass always sees an empty one.
                this.getRequestParameters(l_Parameters);

                // If there is at least one parameter, then encode and add its
                // values.
                if(l_Parameters.size() > 0) {
                    l_StringBuffer.append(l_FirstElement ? "&" : l_Separator);
                    l_StringBuffer.append(this.getUrlEncoded(l_Parameters, false).toString());
                }
            }

            /* Get the generated url. */
            l_UrlValue = l_StringBuffer.toString();
        } else {

            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "buildUrl: empty service URL.");

        }

        return l_UrlValue;
    }

    /**
     * Entries with a null key or value are skipped with a warning, and "&" goes only between
     * entries that were appended. a_Question puts "?" before the first appended entry, and an
     * empty map gives "". The one-argument URLEncoder.encode uses the platform default charset and
     * form encoding, so a space becomes "+".
     */
    protected StringBuilder getUrlEncoded(Map<String, String> a_Parameters, boolean a_Question) {
        // Ini the parameter
        StringBuilder l_Param = new StringBuilder();
        boolean l_Ques = true;

        for (Entry<String, String> l_NameValue : a_Parameters.entrySet()) {
            if (l_NameValue != null && l_NameValue.getKey() != null && l_NameValue.getValue() != null) {
                if (l_Ques) {
                    if (a_Question) {
                        l_Param.append("?");
                    }
                    l_Ques = false;
                }
                else {
                    l_Param.append("&");
                }
                l_Param.append(l_NameValue.getKey().toString());
                l_Param.append("=");
                l_Param.append(URLEncoder.encode(l_NameValue.getValue().toString()));
            }
            else {
                Log.w(CoreConfig.LOG_TAG, this.getTAGLog() + "getUrlEncoded - error: some parameters are null");
            }
        }
        return l_Param;
    }

    /**
     * Builds the string the same way as getUrlEncoded but appends values raw; buildBody uses it
     * for form-style bodies.
     */
    protected StringBuilder getParam(Map<String, String> a_Parameters, boolean a_Question) {
        // Ini the parameter
        StringBuilder l_Param = new StringBuilder();
        boolean l_Ques = true;

        for (Entry<String, String> l_NameValue : a_Parameters.entrySet()) {
            if (l_NameValue != null && l_NameValue.getKey() != null && l_NameValue.getValue() != null) {
                if (l_Ques) {
                    if (a_Question) {
                        l_Param.append("?");
                    }
                    l_Ques = false;
                }
                else {
                    l_Param.append("&");
                }
                l_Param.append(l_NameValue.getKey().toString());
                l_Param.append("=");
                l_Param.append(l_NameValue.getValue().toString());
            }
            else {
                Log.w(CoreConfig.LOG_TAG, this.getTAGLog() + "getParam - error: some parameters are null");
            }
        }

        return l_Param;
    }

    public void run() {

        // Gives other runnable threads a turn before this thread starts the blocking network work.
        Thread.yield();

        _iHttpStatusCode = -1;

        /* Build the service's url. */
        String l_StringBuffer = this.buildUrl();
        boolean l_Error = false;

        InputStream l_InputStreamBody = null;
        String l_RedirectUrl = null;
        boolean l_AuthStatus = false;
        boolean l_AuthAsWellDone = false;
        boolean l_IdAuthAsWellDownClear = false;
        int l_OperationStatusCode = -1;

        // TextUtils.isEmpty covers the null that buildUrl returns for an empty service URL.
        if(TextUtils.isEmpty(l_StringBuffer)) { // empty service's url
            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "Request URL is empty.");
            // Reported with status -2 and count -1, and the operation is removed from the shared
            // object rather than ended, so no retry is counted.
            _errorType = 10;
            setResponse(-2, null, _errorType, -1);
            if(_requestManagerShareObject != null) {
                _requestManagerShareObject.operationRemoved(_operationId);
            }
        } else {

            // Only status 1 sends; every other status goes to the branch at the end of this
            // method.
            if (_statusCode == 1) {
                _errorType = 0;

                IHttpResponse l_IHttpResponse = null;
                try {
                    // The shared object must be non-null here, since getHttpClient is called on it
                    // directly. The client is kept in _client so cancel can reach it from another
                    // thread.
                    _client = _requestManagerShareObject.getHttpClient(_requestMode);

                    /* Log the request. */
                    Log.i(CoreConfig.LOG_TAG, this.getTAGLog() + " operationId = " + _operationId
                            + " - url = " + l_StringBuffer);

                    Map<String, String> l_RequestHeaders = new HashMap<String, String>();
                    this.getHeaders(l_RequestHeaders);

                    if (!TextUtils.isEmpty(_authToken)) {
                        // Token authentication is carried in a header; the client's
                        // basic-authentication flag is then not set before the first send.
                        l_RequestHeaders.put("Authorization", "NWB token=\"" + _authToken
                                + "\" authVersion=\"1.0\"");
                    }

                    String l_Etag = getEtag();
                    if(l_Etag != null) {
                        l_RequestHeaders.put("If-None-Match", l_Etag);
                    }

                    setExtraEtag(l_Etag, l_RequestHeaders);

                    if(_requestManagerShareObject.getHeaders() != null && _requestManagerShareObject.getHeaders().size() > 0) {
                        // Merged last, so shared headers override same-named headers from the
                        // subclass, the token and the etag.
                        l_RequestHeaders.putAll(_requestManagerShareObject.getHeaders());
                    }

                    if (LOCAL_DEBUG) {
                        for (String l_stringKey : l_RequestHeaders.keySet()) {
                            String l_stringValue = l_RequestHeaders.get(l_stringKey);
                            if ("Authorization".equals(l_stringKey)) {
                                // do not log the authentication token
                                l_stringValue = "***";
                            }
                            Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + " header " + l_stringKey + " = " + l_stringValue);
                        }
                    }

					_client.setCredentials(_username,  _password);
                    if(!isAuthByToken()) {
						_client.setBasicAuthentication((l_StringBuffer.startsWith("https://")
												|| _requestManagerShareObject.isBasicAuthenticationForced())
												&& isBasicAuthenticationRequired());
                    }

                    // Repeats only when a pass sets l_AuthAsWellDone, i.e. a followed redirect or
                    // the single 401 retry with basic authentication.
                    do {
                        l_AuthAsWellDone = false;
                        // Rebuilt each pass because the previous pass may have consumed the
                        // stream; a streaming subclass is asked for a new one.
                        l_InputStreamBody = this.buildBody();

                        // A redirect URL is used as given; the query from buildUrl is not appended
                        // to it again.
                        if (!TextUtils.isEmpty(l_RedirectUrl)) {
                            l_StringBuffer = l_RedirectUrl;
                        }

                        try {
                            long l_TimeRequest = System.currentTimeMillis();
                            int l_Method = this.getMethod();
                            String presta = " ";
                            // Adds the network type to the debug lines only when debug is on and
                            // the shared object is set.
                            if (CoreConfig.DEBUG && _requestManagerShareObject != null) {
                                presta = "network: " + _requestManagerShareObject.getNetWorkType() + " " ;
                            }
                            switch(l_Method) {
							case BAbstractRequestConnector.METHOD_GET:
                                if (CoreConfig.DEBUG) {
                                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + presta  + "METHOD_GET url: " + l_StringBuffer + " size: " + this.getInputSize() + " operationId = " + _operationId);
                                }
								l_IHttpResponse = this._client.get(l_StringBuffer, l_RequestHeaders);
								break;

							case BAbstractRequestConnector.METHOD_POST:
                                if (CoreConfig.DEBUG) {
                                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + presta  + "METHOD_POST url: " + l_StringBuffer + " size: " + this.getInputSize() + " operationId = " + _operationId);
                                }
								l_IHttpResponse = this._client.post(l_StringBuffer,l_RequestHeaders,l_InputStreamBody ,this.getInputSize(),this.getInputStreamListener());
								break;

							case BAbstractRequestConnector.METHOD_PUT:
                                if (CoreConfig.DEBUG) {
                                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + presta  + "METHOD_PUT url: " + l_StringBuffer + " size: " + this.getInputSize() + " operationId = " + _operationId);
                                }
								l_IHttpResponse = this._client.put(l_StringBuffer,l_RequestHeaders,l_InputStreamBody ,this.getInputSize(),this.getInputStreamListener());
								break;

							case BAbstractRequestConnector.METHOD_DELETE:
                                if (CoreConfig.DEBUG) {
                                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + presta  + "METHOD_DELETE url: " + l_StringBuffer + " size: " + this.getInputSize() + " operationId = " + _operationId);
                                }
								l_IHttpResponse = this._client.delete(l_StringBuffer, l_RequestHeaders);
								break;

							case BAbstractRequestConnector.METHOD_SIMULATE:
                                if (CoreConfig.DEBUG) {
                                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "METHOD_SIMULATE");
                                }
								l_IHttpResponse = (null);
								break;

							default:
                                if (CoreConfig.DEBUG) {
                                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + presta  + "doExtraMethod" + " url: " + l_StringBuffer + " size: " + this.getInputSize() + " operationId = " + _operationId);
                                }
								l_IHttpResponse = this.doExtraMethod(l_Method, l_StringBuffer, l_RequestHeaders, l_InputStreamBody, this.getInputSize(), this.getInputStreamListener());
								break;
							}

                            long l_TimeResponse = System.currentTimeMillis() - l_TimeRequest;
                            // Only a real method can fail this way; for SIMULATE a null reply is
                            // the normal case.
                            if (l_IHttpResponse == null && l_Method != BAbstractRequestConnector.METHOD_SIMULATE) {

                                _errorType = 20;
                                l_OperationStatusCode = -2;
                                l_Error = true;
                                _iHttpStatusCode = -1;
                                if (_requestManagerShareObject != null) {
                                    _requestManagerShareObject.checkNetworkReachability();
                                }

                            } else if (l_IHttpResponse == null && l_Method == BAbstractRequestConnector.METHOD_SIMULATE) {

                                    // No status code is set for a simulated pass, so
                                    // _iHttpStatusCode stays -1.
                                    parseResponse(this.getSimulatedResponse());
                                    saveResponse();
                                    if (_requestManagerShareObject != null) {
                                        _requestManagerShareObject.checkNetworkReachability();
                                    }

                            } else {
                                _iHttpStatusCode = l_IHttpResponse.getStatusCode();

                                // A status of 0 or -1 means no reply status. When the network is
                                // up, error type 26 is kept with the error flag false, so the
                                // finally block can decide between a retry and a reported failure.
                                // Otherwise it is error type 20.
                                if(_iHttpStatusCode == 0 || _iHttpStatusCode == -1) {
                                    Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "No status code received: communication error.");
                                    if (_requestManagerShareObject != null && _requestManagerShareObject.isNetworkConnected()) {
                                        _errorType = 26;
                                        l_Error = false;
                                    } else {
                                        _errorType = 20;
                                        l_Error = true;
                                        if (_requestManagerShareObject != null) {
                                            _requestManagerShareObject.checkNetworkReachability();
                                        }
                                    }
                                    l_OperationStatusCode = -2;

                                // not modified
                                } else if (_iHttpStatusCode == 304) {
                                    l_OperationStatusCode = 5;
                                    _errorType = 0;
                                    l_Error = onResultNotModified();
                               } else if (_iHttpStatusCode == 301
                                        || _iHttpStatusCode == 302) {

                                    // Without a non-empty Location the pass ends with no error
                                    // flag set and nothing saved, and the loop stops.
                                    if (l_IHttpResponse.getHeaders().containsKey(HEADER_FIELD_LOCATION)) {
                                        String l_RedirectLocation = l_IHttpResponse.getHeaders().get(HEADER_FIELD_LOCATION);
                                        if (!TextUtils.isEmpty(l_RedirectLocation)) {
                                            URL l_UrlOrg = new URL(l_StringBuffer);
                                            l_RedirectUrl = new URL(l_UrlOrg, l_RedirectLocation).toString();
                                            if (CoreConfig.DEBUG) {
                                                Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "process redirect url is " + l_RedirectUrl);
                                            }
                                            // Recomputed for the redirect target and stored in
                                            // l_AuthStatus. If it comes out true, a 401 at the new
                                            // URL goes straight to the error branch instead of the
                                            // retry.
                                            l_AuthStatus = (l_RedirectUrl.startsWith("https://")
                                                    || _requestManagerShareObject.isBasicAuthenticationForced())
                                                    && isBasicAuthenticationRequired();
                                            l_AuthAsWellDone = true;
                                            _client.setBasicAuthentication(l_AuthStatus);
                                        }
                                    }

                                } else if (_iHttpStatusCode == 204) {
                                    l_Error = false;
                                    l_OperationStatusCode = 0;  // We switch to status 0, since the status code 204 is not an error for us
                                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + " status code=204 => OK, no content.");
                                    _responseHeaders = l_IHttpResponse.getHeaders();
                                    saveResponse();
                                } else if (_iHttpStatusCode == 401) {

                                    // A retry happens at most once per run. The first 401 with a
                                    // username and basic authentication allowed sets l_AuthStatus
                                    // and loops; a second 401 becomes error type 401.
                                    if (_iHttpStatusCode == 401
                                            && l_AuthStatus == false && this.isBasicAuthenticationRequired() && !TextUtils.isEmpty(_username)) {

                                        l_AuthStatus = true;
                                        l_AuthAsWellDone = true;
                                        _client.setBasicAuthentication(true);
                                    } else {
                                        _errorType = 401;
                                        l_OperationStatusCode = -2;
                                        l_Error = true;
                                        // This flag makes the finally block call
                                        // resetAuthenticatorCookie.
                                        l_IdAuthAsWellDownClear = true;
                                    }
                                } else if (_iHttpStatusCode == 403) {

                                    _errorType = 403;
                                    l_OperationStatusCode = -2;
                                    l_Error = true;
                                    l_IdAuthAsWellDownClear = true;

                                } else if (_iHttpStatusCode >= 500) {
                                    // Server error.
                                    _errorType = 503;
                                    l_OperationStatusCode = -2;
                                    l_Error = true;
                                } else {

                                    // Reached by 2xx other than 204, by 3xx other than 301, 302
                                    // and 304, and by 4xx other than 401 and 403, all handled like
                                    // success.
                                    _responseHeaders = l_IHttpResponse.getHeaders();
                                    InputStream l_InputStreamResponse = l_IHttpResponse.getBody();
                                    if (l_InputStreamResponse != null) {
                                        if (this.hasResponseToParse(l_InputStreamResponse)) {
                                            this.parseResponse(l_InputStreamResponse);
                                        }
                                        // Closed whether or not it was parsed, and before
                                        // saveResponse runs.
                                        l_InputStreamResponse.close();

                                        saveResponse();
                                    } else {
                                        // No response...
                                        l_Error = true;
                                        l_OperationStatusCode = -2;
                                        _errorType = 24;
                                    }
                                }
                            }

                            // _responseHeaders may still hold headers from an earlier pass when
                            // this pass set none.
                            if (CoreConfig.DEBUG) {
                                if(_responseHeaders != null && _responseHeaders.containsKey("Content-Length")) {
                                    Log.i(CoreConfig.LOG_TAG, this.getTAGLog() + " status code = " + _iHttpStatusCode + " size: " + _responseHeaders.get("Content-Length") + " request duration = " + l_TimeResponse + " ms operationId = " + _operationId);
                                } else {
                                    Log.i(CoreConfig.LOG_TAG, this.getTAGLog() + " status code = " + _iHttpStatusCode + " request duration = " + l_TimeResponse + " ms operationId = " + _operationId);
                                }

                            }

                        } catch (IOException e) {
                            // Per-pass mapping: an IOException becomes error type 20, and any
                            // other exception becomes type 10.
                            Log.e(CoreConfig.LOG_TAG, this.getTAGLog(), e);
                            _errorType = 20;
                            l_OperationStatusCode = -2;
                            l_Error = true;
                        } catch(Exception e) {
                            Log.e(CoreConfig.LOG_TAG, this.getTAGLog(), e);
                            _errorType = 10;
                            l_OperationStatusCode = -2;
                            l_Error = true;
                        } finally {
                            // Released at the end of each pass, before any redirect or 401 retry
                            // sends again.
                            if (l_IHttpResponse != null) {
                                l_IHttpResponse.release();
                            }
                        }
                    } while(l_AuthAsWellDone);

                } finally {
                    // Also runs when getHttpClient or header building throws before the loop; that
                    // exception then leaves run after this block.
                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + " finalizing operationId " + _operationId + ", with errorType "+_errorType);
                    if(_requestManagerShareObject != null) {
                        // the flag is to indicate we will play again, there is an operatio in status to be redo
                        if (_requestManagerShareObject.operationEnded(_operationId, _errorType)) {
                            _retried++;
                        } else if (l_Error == false && _errorType == 26) {
                            // The operation won't be played again: report the communication failure as an error
                            _errorType = 20;
                            l_Error = true;
                        }
                    }

                    // Only the error path writes a response here; a successful pass writes nothing
                    // from this block.
                    if (l_Error) {
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + " set response with error " + _errorType + " status" + l_OperationStatusCode);
                        }
                        try {
                            setResponse(l_OperationStatusCode, null, _errorType, _retried);
                        } catch(Exception e) {
                            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + " exception while calling setResponse()", e);
                        }
                    }

                    // Set only by a final 401 or a 403.
                    if(_requestManagerShareObject != null && l_IdAuthAsWellDownClear) {
                        _requestManagerShareObject.resetAuthenticatorCookie();
                    }

                }

            } else {

                if(CoreConfig.DEBUG) {
                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "could not launch request, status code: " + _statusCode);
                }
                // Echoes the current status and error type unchanged, then removes the operation
                // without sending anything.
                setResponse(_statusCode, null, _errorType, _retried);
                if(_requestManagerShareObject != null) {
                    _requestManagerShareObject.operationRemoved(_operationId);
                }
            }
        }
    }

    /**
     * Returns null before any reply headers were stored. Lookup uses the key exactly as given
     * against the map the client returned.
     */
    protected String getResponseHeader(String a_Header){
    	String l_Response = null;
    	if(_responseHeaders !=null){
    		l_Response  = _responseHeaders.get(a_Header);
    	}
    	return l_Response;
    }

    /**
     * Reports with status -2 and count 0. checkError passes the HTTP status as the error type
     * here.
     */
    protected void setSystemError(int a_ErrorType) {
        Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "setSystemError - a_ErrorType = " + a_ErrorType);
        this.setResponse(-2, null, a_ErrorType);
    }

    /**
     * Status 30 marks a reply that arrived with a 2xx status but carries an error type.
     */
    protected void setApplicationError(int a_ErrorType) {
        this.setResponse(30, null, a_ErrorType);
    }

    /**
     * A plain success: status 0 and error type -1.
     */
    protected void setResponse(String a_ResponseValue) {
        this.setResponse(0, a_ResponseValue, -1);
    }

    protected void setResponse(int a_Status, int a_ErrorType) {
        this.setResponse(a_Status, null, a_ErrorType, 0);
    }

    protected void setResponse(int a_Status, String a_ResponseValue, int a_ErrorType) {
        this.setResponse(a_Status, a_ResponseValue, a_ErrorType, 0);
    }

    /**
     * Every overload ends here. It updates _statusCode and _errorType first, then writes through
     * RequestTools; a false return is only logged, and the fields keep the new values. Status -1
     * is logged at error level.
     */
    protected void setResponse(int a_Status, String a_ResponseValue, int a_ErrorType, int a_count) {

        if (a_Status == -1) {
            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "setResponse - operationId = " + _operationId + " status = " + a_Status + " responseValue = " + a_ResponseValue + " errorType = " + a_ErrorType + " Retries " + a_count);
        } else {
            Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "setResponse - operationId = " + _operationId + " status = " + a_Status + " responseValue = " + a_ResponseValue + " errorType = " + a_ErrorType + " Retries " + a_count);
        }
        _statusCode = a_Status;
        _errorType = a_ErrorType;

        if (!RequestTools.setRequestResponse(_context, _operationId, a_Status, a_ResponseValue, a_ErrorType, a_count)) {
            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "setResponse - operationId = " + _operationId + " error update response");
        }
    }

    /**
     * Same write as setResponse, but the count is always 0.
     */
    protected void setResponseIntermediate(int a_Status, String a_ResponseValue, int a_ErrorType) {

        if (a_Status == -1) {
            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "setResponseIntermediate - operationId = " + _operationId + " status = " + a_Status + " responseValue = " + a_ResponseValue + " errorType = " + a_ErrorType );
        } else {
            Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "setResponseIntermediate - operationId = " + _operationId + " status = " + a_Status + " responseValue = " + a_ResponseValue + " errorType = " + a_ErrorType );
        }
        _statusCode = a_Status;
        _errorType = a_ErrorType;

        if (!RequestTools.setRequestResponse(_context, _operationId, a_Status, a_ResponseValue, a_ErrorType, 0)) {
            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "setResponse - operationId = " + _operationId + " error update response");
        }
    }

    /**
     * _client is set only inside run, so a call before run logs and does nothing; after run it
     * still targets the last client used.
     */
    public void cancel() {
        Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "cancel()");
        if(_client != null) {
            _client.cancel();
        } else {
            if(CoreConfig.DEBUG) {
                Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "cancel() no connection to cancel.");
            }
        }
    }

    public void onStreamCopyProgress(long a_CopiedSize, String a_StringBuffer) {
        Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "onStreamCopyProgress - ");
    }

    public void onStreamCopyStart(String a_StringBuffer) {
        Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "onStreamCopyStart - ");
        // Marks the stored request with status 2 when the client reports that copying has started;
        // a failure is only logged.
        if(RequestTools.updateRequestStatus(_context, _operationId, 2)) {
            Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "onStreamCopyStart - request status successfully updated");
        } else {
            Log.e(CoreConfig.LOG_TAG, this.getTAGLog() + "onStreamCopyStart - updating request status failed");
        }
    }

    public void onStreamCopyEnd(String a_StringBuffer) {
        Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "onStreamCopyEnd - ");
    }

    public void onStreamCopyError(String a_StringBuffer) {
        Log.d(CoreConfig.LOG_TAG, this.getTAGLog() + "onStreamCopyError - ");
    }

    /**
     * Skipped for SIMULATE. A 2xx with a non-zero error type reports status 30: 200 with error
     * type 24 gives setResponse(30, null, 24, 0). Any other code reports status -2 with that code
     * as the error type: 404 gives setResponse(-2, null, 404, 0), and -1 from a run without a
     * reply gives type -1.
     */
    protected boolean checkError() {

        boolean l_Error = false;

        // We check status code
        if (this.getMethod() != METHOD_SIMULATE) {
            if (_iHttpStatusCode >= 200 &&
                    _iHttpStatusCode < 300) {
                if (_errorType != 0) {
                    Log.d(CoreConfig.LOG_TAG, this.getTAGLog() +
                            "checkError - errorType = " + _errorType);

                    this.setApplicationError(_errorType);
                    l_Error = true;
                }

            } else {
                Log.d(CoreConfig.LOG_TAG, this.getTAGLog() +
                        "checkError - _iHttpStatusCode = " + _iHttpStatusCode);

                this.setSystemError(_iHttpStatusCode);
                l_Error = true;
            }
        }
        return l_Error;
    }

    public String removeSlashServiceUrl() {
        if(!TextUtils.isEmpty(_serviceUrl)) {

            if(_serviceUrl.endsWith("/")) {
                _serviceUrl = _serviceUrl.substring(0, _serviceUrl.length() - 1);
            }
        }

        return _serviceUrl;
    }
}
