package com.vallevel.service.sync;

/**
 * Which contact accounts an AccountController works with: the native sync adapter's account, the
 * raw contacts' accounts, or the accounts of the configuration with a default one.
 */
public enum AccountControllerMode
{
    MODE_NATIVE,
    MODE_RAWCONTACTS,
    MODE_DEFAULT
}
