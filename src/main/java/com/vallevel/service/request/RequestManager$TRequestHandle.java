package com.vallevel.service.request;

import android.content.Intent;

/**
 * A request the manager runs: its operation id, how often it may be replayed and how often it
 * has been played.
 */
class RequestManager$TRequestHandle
{
    final RequestManager _requestManager;
    final int _operationId;
    final int _retryPolicy;
    int _nbAttempts;
    /**
     * The request's intent, to play it again.
     */
    Intent _intent;

    RequestManager$TRequestHandle(RequestManager a_Manager, int a_OperationId, int a_RetryPolicy, int a_NbAttempts)
    {
        _requestManager = a_Manager;
        _operationId = a_OperationId;
        _retryPolicy = a_RetryPolicy;
        _nbAttempts = a_NbAttempts;
    }
}
