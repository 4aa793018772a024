/*
 * Maps user-directory request-type numbers to new connector instances for the request manager, and
 * gives each connector its context before it is used. Types 18 and 21 share
 * BRequestUserProvisionning, and 19 and 20 share BRequestDeviceAgent, so the type number rather
 * than the class tells such requests apart. The numbers are the ones
 * UserDirectoryManager.onResponse switches on, such as 14 for the deployment step and 46 for
 * remote accounts.
 */
package com.vallevel.service.userdirectory.request.helper;

import android.content.Context;

import com.vallevel.service.request.BAbstractRequestConnector;
import com.vallevel.service.request.IRequestFactory;
import com.vallevel.service.userdirectory.request.connector.BRequestDeviceAgent;
import com.vallevel.service.userdirectory.request.connector.BRequestForgotPassword;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDataUriConnector;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeployment;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeviceAgent;
import com.vallevel.service.userdirectory.request.connector.BRequestGetDeviceKey;
import com.vallevel.service.userdirectory.request.connector.BRequestGetProfile;
import com.vallevel.service.userdirectory.request.connector.BRequestGetRemoteAccounts;
import com.vallevel.service.userdirectory.request.connector.BRequestGetSummary;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUrlDatasRhm;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUserInfo;
import com.vallevel.service.userdirectory.request.connector.BRequestGetUserRoot;
import com.vallevel.service.userdirectory.request.connector.BRequestUserProvisionning;

/**
 * The connectors of the user-directory request types UserDirectoryRequestHelper queues.
 */
public class UserDirectoryRequestFactory implements IRequestFactory
{
    /**
     * The connector gets the context at once: the OnMobile ones read the device id in
     * initialize(), before the manager sets their context.
     */
    @Override
    public BAbstractRequestConnector newRequest(Context context, int requestType)
    {
        // Null for a type with no case; no context is set then.
        BAbstractRequestConnector connector = newConnector(requestType);
        if (connector != null)
            connector.setContext(context);
        return connector;
    }

    /**
     * Every call builds a new instance, so two requests of the same type get separate connectors.
     */
    private static BAbstractRequestConnector newConnector(int requestType)
    {
        switch (requestType)
        {
            case 11:
                return new BRequestGetUserInfo();
            case 12:
                return new BRequestGetUserRoot();
            case 13:
                return new BRequestGetDeviceKey();
            case 14:
                return new BRequestGetDeployment();
            case 15:
                return new BRequestGetDeviceAgent();
            case 16:
                return new BRequestForgotPassword();
            case 17:
                return new BRequestGetSummary();
            case 18:
            // Both types build the same provisioning connector.
            case 21:
                return new BRequestUserProvisionning();
            // The manager treats a type-19 response as the created agent's URI and type 20 as the
            // end of the token update.
            case 19:
            case 20:
                return new BRequestDeviceAgent();
            case 22:
                return new BRequestGetUrlDatasRhm();
            // This 23 is a request type. getRetCode's 23 is an unrelated error type.
            case 23:
                return new BRequestGetProfile();
            case 45:
                return new BRequestGetDataUriConnector();
            case 46:
                return new BRequestGetRemoteAccounts();
            // Unknown types give null, which newRequest returns as is.
            default:
                return null;
        }
    }
}
