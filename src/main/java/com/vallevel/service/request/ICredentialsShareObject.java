package com.vallevel.service.request;

/**
 * The credentials a RequestManager gives its connectors, and where the user's login the server
 * returns is kept.
 */
public interface ICredentialsShareObject
{
    String getAuthToken();

    String getUsername();

    String getPassword();

    String getMsisdn();

    /**
     * Keeps the login, password, msisdn and auth token; all null forgets them.
     */
    boolean saveCookie(String login, String password, String msisdn, String authToken);
}
