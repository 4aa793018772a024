/*
 * Registers one contacts sync adapter for account type t and adds three accounts of that type. It
 * saves the first two as the chosen accounts, then removes the first from the account manager and
 * lists the contact accounts again. names() joins each listed account's name with + when it is not
 * excluded and - when it is.
 */
package com.vallevel.tools.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.SyncAdapterType;

import com.vallevel.tools.account.ContactAccount.AccountInPrefs;
import com.vallevel.tools.account.ContactAccountParserConfig.AccountMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountToolsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String names() {
        StringBuilder names = new StringBuilder();
        for (ContactAccount account : AccountTools.getSyncContactsAccounts(app, false, null, AccountMode.RW_ACCOUNT)) {
            names.append(account.name).append(account.excluded ? "-" : "+");
        }
        return names.toString();
    }

    /** An account gone from the phone is dropped, and the choices kept for the others stay. */
    @Test
    public void aVanishedAccountLeavesTheOthersAndTheirChoices() {
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("com.android.contacts", "t", true, true)});
        Account[] accounts = {new Account("a", "t"), new Account("b", "t"), new Account("c", "t")};
        for (Account account : accounts) {
            shadowOf(AccountManager.get(app)).addAccount(account);
        }
        List<ContactAccount> all = AccountTools.getSyncContactsAccounts(app, false, null, AccountMode.RW_ACCOUNT);
        // Accounts a and b are saved in single-account mode, and c is not saved.
        AccountTools.saveListContactAccountToPrefs(app, Arrays.asList(all.get(0), all.get(1)), AccountInPrefs.SINGLE_ACCOUNT);

        AccountManager.get(app).removeAccountExplicitly(accounts[0]);

        assertEquals("b+", names());
        // Checks that a second listing gives the same result as the first.
        assertEquals("b+", names());
    }
}
