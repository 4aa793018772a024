/*
 * Checks that creating NabDefAccountService adds exactly one account of type
 * com.selnonia.mobiletransfer and moves every raw contact without an account into it. The test
 * uses a fake contacts provider that holds only the raw_contacts table.
 */
package com.minonia.syncdrive.android.nab.vox;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.minonia.testing.FakeContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NabDefAccountServiceTest {

    @Test
    public void createsTheDefaultAccountAndMovesTheAccountlessContactsIntoIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Routes the contacts authority's raw_contacts paths, whole table and single row by _id,
        // to the fake table.
        FakeContentProvider.register("com.android.contacts",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)")
                .route("raw_contacts", "raw_contacts", null)
                .route("raw_contacts/#", "raw_contacts", "_id");
        // Two raw contacts with a null account name and type.
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.putNull(RawContacts.ACCOUNT_NAME);
            values.putNull(RawContacts.ACCOUNT_TYPE);
            app.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        }

        // Only onCreate runs and no start command is sent, so the work must happen at creation.
        Robolectric.buildService(NabDefAccountService.class).create();

        Account[] accounts = AccountManager.get(app).getAccountsByType("com.selnonia.mobiletransfer");
        assertEquals(1, accounts.length);
        // Both rows now carry the new account's name and type.
        Cursor cursor = app.getContentResolver().query(RawContacts.CONTENT_URI, null,
                RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                new String[] {accounts[0].name, accounts[0].type}, null);
        assertEquals(2, cursor.getCount());
        cursor.close();
    }
}
