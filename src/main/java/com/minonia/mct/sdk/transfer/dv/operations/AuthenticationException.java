package com.minonia.mct.sdk.transfer.dv.operations;

/**
 * The cloud storage refused the sign-in or the token (401 or 403).
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
