package com.vallevel.service.sync;

/**
 * Told by AccountController when the single contact account changes.
 */
public interface IAccountsListener
{
    void onSingleAccountChanged();
}
