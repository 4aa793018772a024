/*
 * Parses an XML list of device agents and replaces the stored device agent rows with them. Each
 * deviceAgent element starts a new UserDirectoryDeviceAgent, appended to agents, whose uri and
 * etag come from attributes. Child tags are tracked in _current so dataElement can copy their text
 * into the newest agent. After parsing, saveResponse calls saveDeviceAgents, which clears the
 * DeviceAgents table, inserts one row per agent through the content resolver, and reports the
 * outcome with setResponse.
 */
package com.vallevel.service.userdirectory.request.connector;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.connector.BAbstractRequestXmlConnector;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryProvider;
import com.vallevel.service.userdirectory.UserDirectoryTables.DeviceAgents;

import java.util.ArrayList;
import java.util.Map;

public class BRequestGetDeviceAgent extends BAbstractRequestXmlConnector {

	private UserDirectoryDeviceAgent currentDeviceAgent;
	/**
	 * Collects agents in document order; nothing in this class clears it, so reusing an instance
	 * would add a second reply's agents to the first.
	 */
	private ArrayList<UserDirectoryDeviceAgent> agents = new ArrayList<UserDirectoryDeviceAgent>();

	public BRequestGetDeviceAgent() {
		super();
	}

	@Override
	public void startElement(String a_Current, Map<String, String> a_Attributes) {
		if(!TextUtils.isEmpty(a_Current)) {
			if(a_Current.equalsIgnoreCase("html")) {
				_errorType = 1;
			} else {
				// A deviceAgent with no attribute map falls to the else branch. That branch still
				// sets _current but creates no agent, so its child text goes into the previous
				// agent, or fails if there is none.
				if("deviceAgent".equalsIgnoreCase(a_Current)&& a_Attributes != null){
					currentDeviceAgent = new UserDirectoryDeviceAgent();
					agents.add(currentDeviceAgent);
					currentDeviceAgent.physicalDeviceUri = a_Attributes.get("uri");
					_current = "deviceAgent";
					currentDeviceAgent.etag = a_Attributes.get("etag");
				} else if("label".equalsIgnoreCase(a_Current)){
					_current = "label";
				} else if("deviceId".equalsIgnoreCase(a_Current)){
					_current = "deviceId";
				} else if("deviceType".equalsIgnoreCase(a_Current)){
					_current = "deviceType";
				} else if("addressTokenStatus".equalsIgnoreCase(a_Current)){
					_current = "addressTokenStatus";
				} else if("addressMsisdnStatus".equalsIgnoreCase(a_Current)){
					_current = "addressMsisdnStatus";
				} else if("addressMsisdn".equalsIgnoreCase(a_Current)){
					_current = "addressMsisdn";
				} else if("addressPreference".equalsIgnoreCase(a_Current)){
					_current = "addressPreference";
				} else if ("appId".equalsIgnoreCase(a_Current)) {
					_current = "appId";
				} else {
					// everything else is a new tag
					_current = a_Current;
				}
				if (LOCAL_DEBUG_ELEMENT)
					Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - startElement - current: " + a_Current);
			}
		} else {
			Log.e(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - startElement - empty response");
		}
		
	}
	@Override
	public void endElement(String a_Current) {
		// Clearing _current on each close means text after a child closes is ignored instead of
		// overwriting that child's field.
		_current = null;
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - endElement - current: " + a_Current);
	}

	
	@Override
	public void dataElement(String a_Data) {
		if (LOCAL_DEBUG_ELEMENT)
			Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - dataElement - current: "+ _current + " - a_Data: " + a_Data);

		// Text is copied into currentDeviceAgent, so child tags before the first deviceAgent would
		// dereference null; unknown tags fall through with no effect.
		if(!TextUtils.isEmpty(a_Data) && !TextUtils.isEmpty(_current)) {
			if(_current.equalsIgnoreCase("deviceAgent")) {
				// uri and etag are read from the attributes in startElement
			} else if(_current.equalsIgnoreCase("label")) {
				currentDeviceAgent.label = a_Data;
			} else if(_current.equalsIgnoreCase("deviceId")) {
				currentDeviceAgent.deviceId = a_Data;
			} else if (_current.equalsIgnoreCase("appId")) {
				currentDeviceAgent.appId = a_Data;
			} else if(_current.equalsIgnoreCase("deviceType")) {
				currentDeviceAgent.deviceType = a_Data;
			} else if(_current.equalsIgnoreCase("addressTokenStatus")) {
				currentDeviceAgent.addressTokenStatus = a_Data;
			} else if(_current.equalsIgnoreCase("addressMsisdnStatus")) {
				currentDeviceAgent.addressMsisdnStatus = a_Data;
			} else if(_current.equalsIgnoreCase("addressMsisdn")) {
				currentDeviceAgent.addressMsisdn = a_Data;
			} else if(_current.equalsIgnoreCase("addressPreference")) {
				currentDeviceAgent.addressPreference = a_Data;
			}
		}
	}

	/**
	 * Returns null for the suffix, because the whole URL comes from getServiceUrl.
	 */
	@Override
	public String getSuffixUrl() {
		return null;
	}

	/**
	 * Uses _stringParameters[0] as the complete URL; an empty or null entry yields null and an
	 * error log, while the array itself is indexed without a null check.
	 */
	@Override
	public String getServiceUrl() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - getServiceUrl");
		String serviceUrl = null;
		if(!TextUtils.isEmpty(_stringParameters[0])) {
			serviceUrl = _stringParameters[0];
		} else {
			Log.e(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - getServiceUrl - Error: No deviceagents url");
		}
		return serviceUrl;
	}

	/**
	 * After a parse with no error, a successful save reports 0 and a failed one reports -2 with
	 * code 30; when checkError() finds an error, nothing is saved.
	 */
	@Override
	public void saveResponse() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - saveResponse");
		if (!checkError()) {
			if (agents != null) {
				Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - saveResponse");
				if (saveDeviceAgents())
					setResponse(0, null, 0);
				else
					setResponse(-2, null, 30);
			} else {
				setResponse(-2, null, 30);
			}
		}
	}
	
	private boolean saveDeviceAgents() {
		boolean success = true;
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - saveDeviceAgents");
		// All rows are deleted, directly when the agent list is empty and otherwise as the first
		// operation of the batch. An empty agent list therefore clears the table.
		if (agents.isEmpty()) {
			_context.getContentResolver().delete(DeviceAgents.CONTENT_URI, null, null);
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - saveDeviceAgents - no deviceagents to save.");
		} else {

			// Putting the delete first in the same batch makes the inserts land after the old rows
			// are gone. For two agents the batch holds three operations: one delete and two
			// inserts.
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			operations.add(ContentProviderOperation.newDelete(DeviceAgents.CONTENT_URI).build());
			for (UserDirectoryDeviceAgent agent : agents) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("label", agent.label);
				initialValues.put("appid", agent.appId);
				initialValues.put("deviceid", agent.deviceId);
				initialValues.put("devicetype", agent.deviceType);
				initialValues.put("addresstoken", agent.addressToken);
				initialValues.put("addresstokenstatus", agent.addressTokenStatus);
				initialValues.put("addressmsisdn", agent.addressMsisdn);
				initialValues.put("addressmsisdnstatus", agent.addressMsisdnStatus);
				initialValues.put("addresspreference", agent.addressPreference);
				// physicalDeviceUri and etag come from the deviceAgent attributes and the other
				// columns from child text; any column whose child tag was missing stays null.
				initialValues.put("physicaldeviceuri", agent.physicalDeviceUri);
				initialValues.put("etag", agent.etag);
				operations.add(ContentProviderOperation.newInsert(DeviceAgents.CONTENT_URI).withValues(initialValues).build());
			}

			if(!operations.isEmpty()) {
				try {
					ContentProviderResult[] result = _context.getContentResolver().applyBatch(UserDirectoryProvider.getProviderAuthorities(), operations);
					// A null result counts as failure, as do the RemoteException and
					// OperationApplicationException cases below. success starts true, so the
					// empty-list path returns true.
					if (result == null) {
						if (CoreConfig.DEBUG)
							Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - saveInDatabase - Error during insertion in database.");
						success = false;
					}
				} catch (RemoteException e) {
					Log.e(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - saveInDatabase - RemoteException: " + e);
					success = false;
				} catch (OperationApplicationException e) {
					Log.e(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - saveInDatabase - OperationApplicationException: " + e);
					success = false;
				}
			}
		}
		return success;
	}
	
	@Override
	public void getRequestParameters(Map<String, String> a_parameters) {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - getRequestParameters");
	}

	/**
	 * Basic authentication is requested for every call.
	 */
	@Override
	protected boolean isBasicAuthenticationRequired() {
		Log.d(CoreConfig.LOG_TAG, "BRequestGetDeviceAgent - isBasicAuthenticationRequired return true");
		return true;
	}
}
