package com.vallevel.tools.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.account.ContactAccount.AccountInPrefs;
import com.vallevel.tools.account.ContactAccountParserConfig.AccountMode;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AccountTools {
	private static final String TAG = "AccountTools - "; //$NON-NLS-1$
	private static final boolean LOCAL_DEBUG = true;
	private static final String PREFS_FILE_NAME = "accountstoolsprefsfile"; //$NON-NLS-1$
	private static final String PREFS_LOCAL_ACCOUNT_PROCESSED = "defaccountprocessed"; //$NON-NLS-1$
	private static final String PREFS_LOCAL_ACCOUNT_NAME = "defaccountname"; //$NON-NLS-1$
	private static final String PREFS_LOCAL_ACCOUNT_TYPE = "defaccounttype"; //$NON-NLS-1$
	private static final String PREFS_NATIVE_ACCOUNT_PROCESSED = "nativeaccountprocessed"; //$NON-NLS-1$
	private static final String PREFS_NATIVE_ACCOUNT_NAME = "nativeaccountname"; //$NON-NLS-1$
	private static final String PREFS_NATIVE_ACCOUNT_TYPE = "nativeaccounttype"; //$NON-NLS-1$
	private static final String PREFS_SINGLE_ACCOUNT_PROCESSED = "singleaccountprocessed"; //$NON-NLS-1$
	private static final String PREFS_SINGLE_ACCOUNT_NAME = "singleaccountname"; //$NON-NLS-1$
	private static final String PREFS_SINGLE_ACCOUNT_TYPE = "singleaccounttype"; //$NON-NLS-1$
	private static final String PREFS_SUFIX_NAME = "_name"; //$NON-NLS-1$
	private static final String PREFS_SUFIX_TYPE = "_type"; //$NON-NLS-1$
	private static final String PREFS_SUFIX_ISDEFAULT = "_isDefault"; //$NON-NLS-1$
	private static final String PREFS_SUFIX_SELECTED = "_selected"; //$NON-NLS-1$
	private static final String PREFS_SUFIX_FORCE_TO_TARGET = "_forceToTarget"; //$NON-NLS-1$
	private static final String PREFS_SUFIX_READONLY = "_readOnly"; //$NON-NLS-1$
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";

	/**
	 * retrieves the syncing accounts
	 * 
	 * @param context
	 * @param addEmptyContactAccount
	 * @param xmlAccounts
	 *            the accounts coming from the XML file
	 * @param accountMode
	 * @return list of syncing accounts, can be empty but not null.
	 */
	public static List<ContactAccount> getSyncContactsAccounts(Context context, boolean addEmptyContactAccount, List<ContactAccount> xmlAccounts, AccountMode accountMode) {
		// RW_ACCOUNT and SINGLE_ACCOUNT modes share the SINGLE_ACCOUNT prefs slots.
		AccountInPrefs listOfAccountsKind = getAccountInPrefs(accountMode);
		List<ContactAccount> updatedContactAccounts = new ArrayList<ContactAccount>();
		List<ContactAccount> listContactAccountsFromPrefs = loadListContactAccountFromPrefs(context, listOfAccountsKind);

		List<ContactAccount> listOfContactAccounts = getContactsAccounts(context, addEmptyContactAccount, xmlAccounts, accountMode);

		// To manage the update of the Prefs
		// Add the new accounts and update the existent ones
		if (listContactAccountsFromPrefs == null || listContactAccountsFromPrefs.size() == 0) {
			// With no stored list, the full list is stored. In multi-account mode this also marks
			// every non-default account excluded in listOfContactAccounts, which is then returned.
			saveListContactAccountToPrefsEx(context, listOfContactAccounts, listOfAccountsKind, accountMode == AccountMode.MULTI_ACCOUNT ? true : false);
			updatedContactAccounts = listOfContactAccounts;
		} else {
			SharedPreferencesManager spm = new SharedPreferencesManager(context, PREFS_FILE_NAME);
			// To remove the excluded accounts
			// Add the new accounts and update the existent ones
			int index = 0;
			// Stored entries no longer offered are marked excluded. The others are written back
			// from slot 0 on and the freed slots at the end are removed, because loading reads keys
			// contiguously from 0 up to the first missing one.
			for (ContactAccount contactAccount : listContactAccountsFromPrefs) {
				if (!listOfContactAccounts.contains(contactAccount)) {
					contactAccount.excluded = true;
				} else {
					spm.putString(listOfAccountsKind + "_" + index + PREFS_SUFIX_NAME, contactAccount.name);
					spm.putString(listOfAccountsKind + "_" + index + PREFS_SUFIX_TYPE, contactAccount.type);
					spm.putBoolean(listOfAccountsKind + "_" + index + PREFS_SUFIX_SELECTED, !contactAccount.excluded);
					spm.putBoolean(listOfAccountsKind + "_" + index + PREFS_SUFIX_ISDEFAULT, contactAccount.isDefault);
					spm.putBoolean(listOfAccountsKind + "_" + index + PREFS_SUFIX_READONLY, contactAccount.readOnly);
					spm.putInt(listOfAccountsKind + "_" + index + PREFS_SUFIX_FORCE_TO_TARGET, contactAccount.forcetotarget);
					index++;
				}
			}
			for (int i = index; i < listContactAccountsFromPrefs.size(); i++) {
				spm.remove(listOfAccountsKind + "_" + i + PREFS_SUFIX_NAME);
				spm.remove(listOfAccountsKind + "_" + i + PREFS_SUFIX_TYPE);
				spm.remove(listOfAccountsKind + "_" + i + PREFS_SUFIX_SELECTED);
				spm.remove(listOfAccountsKind + "_" + i + PREFS_SUFIX_ISDEFAULT);
				spm.remove(listOfAccountsKind + "_" + i + PREFS_SUFIX_READONLY);
				spm.remove(listOfAccountsKind + "_" + i + PREFS_SUFIX_FORCE_TO_TARGET);
			}
			spm.commit();

			// Start at the last kept index so the first new account goes to the next one. For
			// example, with 3 kept entries (0 to 2), new accounts are written at 3, 4 and so on.
			index--;

			for (ContactAccount contactAccount : listOfContactAccounts) {
				if (!listContactAccountsFromPrefs.contains(contactAccount)) {

					if (listContactAccountsFromPrefs.add(contactAccount)) {
						index++;
						spm.putString(listOfAccountsKind + "_" + index + PREFS_SUFIX_NAME, contactAccount.name);
						spm.putString(listOfAccountsKind + "_" + index + PREFS_SUFIX_TYPE, contactAccount.type);
						spm.putBoolean(listOfAccountsKind + "_" + index + PREFS_SUFIX_ISDEFAULT, contactAccount.isDefault);
						spm.putBoolean(listOfAccountsKind + "_" + index + PREFS_SUFIX_READONLY, contactAccount.readOnly);
						spm.putInt(listOfAccountsKind + "_" + index + PREFS_SUFIX_FORCE_TO_TARGET, contactAccount.forcetotarget);
						// Newly discovered accounts are stored as selected, whatever the mode.
						spm.putBoolean(listOfAccountsKind + "_" + index + PREFS_SUFIX_SELECTED, true);
						Log.d(CoreConfig.LOG_TAG, TAG + "getSyncContactsAccounts, save contactAccount.name " + contactAccount.name + " contactAccount.type " + contactAccount.type);

						spm.commit();

					} else {
						Log.e(CoreConfig.LOG_TAG, TAG + "getSyncContactsAccounts, failed to add contactAccount.name " + contactAccount.name + " contactAccount.type " + contactAccount.type);
					}
				}
			}

			// Only non-excluded entries are returned, each as a new ContactAccount built from the
			// stored one.
			for (ContactAccount contactAccount : listContactAccountsFromPrefs) {
				if ((!contactAccount.excluded)) {
					ContactAccount temp = new ContactAccount(contactAccount);
					if (!updatedContactAccounts.add(temp)) {
						Log.e(CoreConfig.LOG_TAG, TAG + "getSyncContactsAccounts, add to remove contactAccount.name " + contactAccount.name + " contactAccount.type " + temp.type);
					}
				}
			}
		}

		// Applies to the result of either branch: accounts with an empty type are dropped and the
		// rest are completed.
		retrieveAccountsDataDescriptor(updatedContactAccounts);

		return updatedContactAccounts;
	}

	/**
	 * Return the accounts already sorted as we find them.
	 * 
	 * @param context
	 * @return the available accounts
	 */
	public static ContactAccount[] getOrderedAccounts(Context context) {
		List<ContactAccount> accounts = new ArrayList<ContactAccount>(5);
		// Uses the RW_ACCOUNT order with the placeholder account and without XML presets. The
		// presized list is replaced by the result.
		accounts = getContactsAccounts(context, true, null, AccountMode.RW_ACCOUNT);
		final ContactAccount[] results = new ContactAccount[accounts.size()];
		accounts.toArray(results);
		return results;
	}

	/**
	 * retrieves the available accounts on the device and add the accounts from XML file
	 * 
	 * @param context
	 * @param addEmptyContactAccount
	 * @param xmlAccounts
	 *            the accounts coming from the XML file
	 * @param accountMode
	 * @return list of contact accounts, can be empty but not null.
	 */
	public static List<ContactAccount> getContactsAccounts(Context context, boolean addEmptyContactAccount, List<ContactAccount> xmlAccounts, AccountMode accountMode) {
		List<ContactAccount> listOfContactAccounts = getContactAccountsFromSystem(context);

		addLocalAccount(context, listOfContactAccounts);

		// Default account name and default account type.
		if (addEmptyContactAccount) {
			Log.d(CoreConfig.LOG_TAG, TAG + "getContactAccounts: add empty account."); //$NON-NLS-1$
			listOfContactAccounts.add(0, new ContactAccount(context, "emptyaccountname", "emptyaccounttype", false));
		}

		// The placeholder is inserted at 0, but this sort decides the final order of system, local
		// and placeholder accounts.
		Collections.sort(listOfContactAccounts, ContactAccount.sAccountComparator);

		// Look for custom accounts to establish some presets
		if (xmlAccounts != null && xmlAccounts.size() > 0) {
			Log.d(CoreConfig.LOG_TAG, TAG + "getContactAccounts: add accounts from XML.");

			// XML matches are placed on top after the sort, so they lead the result.
			addAccountFromXml(context, listOfContactAccounts, xmlAccounts, true, accountMode);
		}
		Log.d(CoreConfig.LOG_TAG, TAG + "getContactAccounts: result = " + Arrays.toString(listOfContactAccounts.toArray()));

		return listOfContactAccounts;
	}

	private static void addLocalAccount(Context context, List<ContactAccount> system) {
		Log.d(CoreConfig.LOG_TAG, TAG + "addLocalAccount");
		// The local account is identified once and cached in prefs. A result whose name and type
		// were cleared is still saved, so the insert and delete probe is not repeated. Only a null
		// result, after a failed insert, is retried on the next call.
		ContactAccount localContactAccount = loadContactAccountFromPrefs(context, AccountInPrefs.LOCAL_ACCOUNT);
		if (localContactAccount == null) {
			Log.d(CoreConfig.LOG_TAG, TAG + "addLocalAccount: not yet defined, do it now");
			localContactAccount = identifyLocalAccount(context);
			if (localContactAccount != null) {
				Log.i(CoreConfig.LOG_TAG, TAG + "addLocalAccount: LOCAL account = " + localContactAccount);
				saveContactAccountToPrefs(context, localContactAccount, AccountInPrefs.LOCAL_ACCOUNT);
			}
		}

		// The cached account goes to the top of the list, replacing any equal entry already found
		// through a sync adapter.
		if (localContactAccount != null && !localContactAccount.isEmpty()) {
			Log.d(CoreConfig.LOG_TAG, TAG + "addLocalAccount: add default account " + localContactAccount);
			// If the local account is already in the list system, remove it.
			for (Iterator<ContactAccount> iterator = system.iterator(); iterator.hasNext();) {
				ContactAccount account = iterator.next();
				if (account.equals(localContactAccount)) {
					Log.d(CoreConfig.LOG_TAG, TAG + "addLocalAccount: account already found as SyncAdapter. Move to top.");
					iterator.remove();
					break;
				}
			}

			// Add it to the to of the list
			system.add(0, localContactAccount);
			// The flag is set on the same object that was just inserted into the list.
			localContactAccount.isDefault = true;
		} else {
			Log.i(CoreConfig.LOG_TAG, TAG + "addLocalAccount: no local account.");
		}
	}

	/**
	 * 
	 * @param context
	 * @return all the syncing accounts that are considered valid in android contacts
	 */
	private static List<ContactAccount> getContactAccountsFromSystem(Context context) {
		List<ContactAccount> listOfContactAccounts = new ArrayList<ContactAccount>();
		try {
			Account[] accounts = AccountManager.get(context).getAccounts();

			SyncAdapterType[] syncAdapters = ContentResolver.getSyncAdapterTypes();
			ArrayList<SyncAdapterType> contactsAdapters = new ArrayList<SyncAdapterType>();

			// Only accounts whose type has a sync adapter for the contacts authority are kept.
			for (SyncAdapterType syncAdapterType : syncAdapters) {
				if (("com.android.contacts").equalsIgnoreCase(syncAdapterType.authority)) {
					contactsAdapters.add(syncAdapterType);
				}
			}

			for (Account account : accounts) {
				for (SyncAdapterType syncAdapterType : contactsAdapters) {
					if (syncAdapterType.accountType.equals(account.type)) {
						// An adapter that cannot upload makes the account read-only.
						boolean readOnly = !syncAdapterType.supportsUploading();
						listOfContactAccounts.add(new ContactAccount(context, account.name, account.type, readOnly));
						// Keeps one entry per account when several contacts adapters share its
						// type.
						break;
					}
				}
			}
		} catch (Exception e) {
			// On any exception the accounts collected so far are returned, possibly none.
			Log.e(CoreConfig.LOG_TAG, TAG + "getAuthorityAccountsFromSystem: Exception ", e);
		}
		return listOfContactAccounts;
	}

	/**
	 * Adds accounts from the XML file
	 * 
	 * @param context
	 * @param system
	 *            the accounts' list obtained from the system
	 * @param xml
	 *            the list of accounts from XML
	 * @param useSystemOrder
	 *            when true, the accounts excluded in the XML are removed from the system list
	 * @param accountMode
	 * 
	 */
	public static void addAccountFromXml(Context context, List<ContactAccount> system, List<ContactAccount> xml, boolean useSystemOrder, AccountMode accountMode) {
		List<ContactAccount> xmlMatchingAccounts = new ArrayList<ContactAccount>();

		if (system != null && xml != null) {
			/**
			 * The logic is as follows: -if the account's name is '*' or empty: the same name of the matching type found on the device is assigned. -if account's name is specified: the account is
			 * kept only if it is found on the device.
			 */

			// Remove the excluded accounts and add the ones that are included at the top of the list
			String deviceManufacturer = DeviceTools.clean(DeviceTools.getManufacturer());
			String deviceModel = DeviceTools.clean(DeviceTools.getModel());

			Log.d(CoreConfig.LOG_TAG, TAG + "addAccountFromXml: search for manufacturer=" + deviceManufacturer + ", model=" + deviceModel);

			if (xml.size() > 0) {

				for (ContactAccount xmlAccount : xml) {
					if (xmlAccount == null) {
						continue;
					}

					// Excluded XML entries are removed only when useSystemOrder is true; otherwise
					// they are handled like any other entry below.
					if (useSystemOrder && xmlAccount.excluded) {
						removeAccountWithNameAndType(system, xmlAccount);
					} else if (TextUtils.isEmpty(xmlAccount.name) || (xmlAccount.name != null && xmlAccount.name.equals("*"))) {

						// Wildcard name: every system account of this type, ignoring case, is
						// moved out of the system list. It is added back with the XML presets and
						// the device's account name.
						ContactAccount xmlMatchingAccount = getAndRemoveAccountForType(system, xmlAccount.type);
						while (xmlMatchingAccount != null) {
							ContactAccount buildAccount = new ContactAccount(xmlAccount);
							buildAccount.name = xmlMatchingAccount.name;
							Log.d(CoreConfig.LOG_TAG, TAG + "addAccountFromXml: add account (type matches) " + buildAccount);

							addAccountWithNameAndType(xmlMatchingAccounts, buildAccount);
							xmlMatchingAccount = getAndRemoveAccountForType(system, xmlAccount.type);
						}
					} else {

						// Checks if exists account in system list
						if (checkAccountIsValid(context, system, xmlAccount)) {

							// A named account is kept only if it exists or is forced to target. It
							// must also have an empty manufacturer, or a manufacturer equal to the
							// device's with an empty or equal model, ignoring case.
							if (!TextUtils.isEmpty(xmlAccount._manufacturer)) {
								if (xmlAccount._manufacturer.equalsIgnoreCase(deviceManufacturer)) {
									if (TextUtils.isEmpty(xmlAccount._model) || xmlAccount._model.equalsIgnoreCase(deviceModel)) {
										Log.d(CoreConfig.LOG_TAG, TAG + "addAccountFromXml: add account (exists & matches man/mod) " + xmlAccount);
										removeAccountWithNameAndType(system, xmlAccount);
										addAccountWithNameAndType(xmlMatchingAccounts, xmlAccount);
									}
								}
							} else {
								Log.d(CoreConfig.LOG_TAG, TAG + "addAccountFromXml: add account (exists & no man/mod) " + xmlAccount);
								removeAccountWithNameAndType(system, xmlAccount);
								addAccountWithNameAndType(xmlMatchingAccounts, xmlAccount);
							}
						}
					}
				}
			} else {
				Log.i(CoreConfig.LOG_TAG, TAG + "addAccountFromXml: no accounts found in XML.");
			}

			Log.d(CoreConfig.LOG_TAG, TAG + "addAccountFromXml: # matches from XML = " + xmlMatchingAccounts.size());

			// In multi account mode only the accounts matching the XML are kept
			if (accountMode == AccountMode.MULTI_ACCOUNT) {
				// Multi-account mode keeps only the XML matches, and among them only default
				// accounts stay writable.
				system.clear();
				setMultiAccountReadOnly(xmlMatchingAccounts);
			}

			// Final order: matched XML accounts in XML order, then the remaining system accounts
			// not already among the matches.
			if (xmlMatchingAccounts.size() > 0) {
				List<ContactAccount> tempList = new ArrayList<ContactAccount>();
				for (ContactAccount account : system) {
					if (account != null && !isAccountExist(xmlMatchingAccounts, account)) {
						tempList.add(account);
					}
				}
				if (!tempList.isEmpty()) {
					system.clear();
					system.addAll(0, tempList);
				}
				// Those from xmlMatchingAccounts gets on top
				system.addAll(0, xmlMatchingAccounts);
			}
		}
	}

	private static boolean isAccountExist(List<ContactAccount> list, ContactAccount account) {

		if (account != null) {
			for (ContactAccount tempAccount : list) {
				if (account.equals(tempAccount)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks if the account already exist on database
	 * 
	 * @param context
	 * @return <code>true</code> account does exist or is forced to target<br>
	 *         <code>false</code> account does not exist or it can't be determined
	 */
	private static boolean checkAccountIsValid(Context context, List<ContactAccount> system, ContactAccount account) {

		boolean valid = false;

		if (account == null || account.isEmpty() || system == null) {
			Log.w(CoreConfig.LOG_TAG, TAG + "checkAccountIsValid: Invalid account");

			return valid;
		}

		// Force-to-target accounts are accepted without any existence check.
		if (account.isForceToTarget()) {
			Log.w(CoreConfig.LOG_TAG, TAG + "checkAccountIsValid: forcetouse " + account.type);
			return true;
		}

		int size = system.size();

		// Region check that if the account exist
		Log.d(CoreConfig.LOG_TAG, TAG + "checkAccountIsValid: " + account);
		for (int i = 0; i < size; i++) {
			if (account.equals(system.get(i))) {
				Log.d(CoreConfig.LOG_TAG, TAG + "checkAccountIsValid: account " + account + " does exist.");
				valid = true;
				break;
			}
		}

		if (!valid) {
			Log.d(CoreConfig.LOG_TAG, TAG + "checkAccountIsValid: querying Contacts settings DB");

			if(CoreConfig.TRACE_SQL) {
				SqlTools.trace(TAG, "exist query uri=" + ContactsContract.Settings.CONTENT_URI, StackTools.getCallStack());
			}
			
			Cursor cursor = null;
			try {
				// Accounts found in the Contacts settings table are appended to the caller's
				// system list and stay there. So they can reach the final list even without a
				// contacts sync adapter. Duplicates are skipped by name and type, ignoring case.
				cursor = context.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, new String[] { ContactsContract.Settings.ACCOUNT_NAME, ContactsContract.Settings.ACCOUNT_TYPE }, null, null, null);
				if (cursor != null) {
					Log.d(CoreConfig.LOG_TAG, TAG + "checkAccountIsValid: Contacts settings --> entries = #" + cursor.getCount());
					if (cursor.getCount() > 0) {
						if (cursor.moveToFirst()) {
							do {
								String name = cursor.getString(0);
								String type = cursor.getString(1);
								addAccountWithNameAndType(system, new ContactAccount(context, name, type));
							} while (cursor.moveToNext());
						}
					}
				}
			} catch (Exception e1) {
				Log.i(CoreConfig.LOG_TAG, TAG + "checkAccountIsValid: Exception while querying Contacts settings", e1);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// After querying the current settings, check again among the accounts
			// added from the settings
			for (int i = size; i < system.size(); i++) {
				if (account.equals(system.get(i))) {
					valid = true;
					break;
				}
			}
		}
		// End region check that if the account exist

		return valid;
	}

	/**
	 * Returns and removes the first account of this type, ignoring case. Calling it repeatedly
	 * drains every account of that type.
	 */
	private static final ContactAccount getAndRemoveAccountForType(List<ContactAccount> accounts, String accountType) {
		if (accounts != null) {
			for (int i = 0; i < accounts.size(); i++) {
				if (accounts.get(i).type.equalsIgnoreCase(accountType)) {
					return accounts.remove(i);
				}
			}
		}
		return null;
	}

	/**
	 * Adds a copy unless an account with the same name and type, ignoring case, is already
	 * present. Names in the list must not be null.
	 */
	private static void addAccountWithNameAndType(List<ContactAccount> accounts, ContactAccount account) {
		Log.d(CoreConfig.LOG_TAG, TAG + "addAccountWithNameAndType - searching for " + account);
		for (ContactAccount xmlMatchingAccount : accounts) {
			if (xmlMatchingAccount.name.equalsIgnoreCase(account.name) && xmlMatchingAccount.type.equalsIgnoreCase(account.type)) {
				return;
			}
		}
		Log.d(CoreConfig.LOG_TAG, TAG + "removeAccountWithNameAndType - adding " + account);
		accounts.add(new ContactAccount(account));
	}

	private static void removeAccountWithNameAndType(List<ContactAccount> system, ContactAccount account) {
		Log.d(CoreConfig.LOG_TAG, TAG + "removeAccountWithNameAndType - searching for " + account);
		for (ContactAccount fromXml : system) {
			if (fromXml.name.equalsIgnoreCase(account.name) && fromXml.type.equalsIgnoreCase(account.type)) {
				Log.d(CoreConfig.LOG_TAG, TAG + "removeAccountWithNameAndType - remove " + account);
				// The break is required, not only a shortcut. Removing from the list inside a
				// for-each loop would make the next iteration throw
				// ConcurrentModificationException. Only the first account whose name and type
				// match, ignoring case, is removed.
				system.remove(fromXml);
				break;
			}
		}
	}

	/**
	 * The local id is the account's hashCode; getClientIdAccount matches against it.
	 */
	public static int getAccountLocalId(ContactAccount account) {
		return account.hashCode();
	}

	public static ContactAccount getClientIdAccount(List<ContactAccount> accounts, Long clientId) {

		if (accounts != null && accounts.size() > 0) {

			for (ContactAccount account : accounts) {

				long id = getAccountLocalId(account);
				Log.d(CoreConfig.LOG_TAG, TAG + "getClientIdAccount: name=" + account.name + ", type=" + account.type + ", clientId=" + id + " to be compared with " + clientId);
				// clientId is unboxed here, so a null clientId throws when the list is not empty.
				if (id == clientId) {
					return account;
				}

			}
		} else {
			Log.d(CoreConfig.LOG_TAG, TAG + "getClientIdAccount - empty list ");
		}

		return null;
	}

	/**
	 * Identify the local account of the device, the device creates a fake account when a new raw contact is inserted in the content provider
	 * 
	 * @param context
	 *            an instance of Context
	 * @return a {@link ContactAccount} representing the local account, or null in case an error occurs.
	 */
	public static ContactAccount identifyLocalAccount(Context context) {

		ContactAccount localAccount = null;
		Uri insertUri = null;

		// insert / query / delete
		try {
			ContentValues newRawContactValues = new ContentValues(2);
			newRawContactValues.putNull(RawContacts.ACCOUNT_NAME);
			newRawContactValues.putNull(RawContacts.ACCOUNT_TYPE);
			// Inserting a raw contact with no account lets the provider assign the device's
			// default account. It is read back and then deleted.
			insertUri = context.getContentResolver().insert(RawContacts.CONTENT_URI, newRawContactValues);
		} catch (Exception e) {
			Log.i(CoreConfig.LOG_TAG, TAG + "identifyLocalAccount: exception during identifyLocalAccount insert", e);
			Log.d(CoreConfig.LOG_TAG, TAG + "identifyLocalAccount - no account identified.");
			return localAccount;
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(insertUri, new String[] { RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				localAccount = new ContactAccount(context, cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME)), cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE)), false);
			}
		} catch (Exception e) {
			Log.i(CoreConfig.LOG_TAG, TAG + "identifyLocalAccount: exception during identifyLocalAccount query", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			// The probe raw contact is deleted in finally so it is removed even when the query
			// fails.
			try {
				// Delete the added RawContact
				context.getContentResolver().delete(insertUri, null, null);
			} catch (Exception e) {
				Log.i(CoreConfig.LOG_TAG, TAG + "identifyLocalAccount: exception during identifyLocalAccount delete", e);
			}
		}

		// A local google account is always discarded.
		if (localAccount != null && !localAccount.isEmpty()) {
			// A Google account is not used as the local account. The object is returned with name
			// and type cleared rather than null, so callers still cache it.
			if (localAccount.type.equals(ACCOUNT_TYPE_GOOGLE)) {
				Log.d(CoreConfig.LOG_TAG, TAG + "identifyLocalAccount: Google account found. Discard.");
				localAccount.name = null;
				localAccount.type = null;
			} else {
				Log.d(CoreConfig.LOG_TAG, TAG + "identifyLocalAccount = " + localAccount);
			}
		} else {
			Log.d(CoreConfig.LOG_TAG, TAG + "identifyLocalAccount - no account identified.");
		}

		return localAccount;
	}

	/**
	 * Set the full account data descriptor
	 * 
	 * @param contactAccounts
	 *            list of accounts
	 */
	public static void retrieveAccountsDataDescriptor(List<ContactAccount> contactAccounts) {
		int i = 0;
		// i only advances when nothing is removed, since removal shifts the next element into
		// index i. For example, with types a, empty, b, b moves to index 1 and is checked next.
		while (i < contactAccounts.size()) {
			if (TextUtils.isEmpty(contactAccounts.get(i).type)) {
				contactAccounts.remove(i);
			} else {
				contactAccounts.get(i).setFullDataDescriptor();
				i++;
			}
		}
	}

	/**
	 * Load from prefs a ContactAccount. The variable <code>aInPref</code> is used to know which ContactAccount to load.
	 * 
	 * @param context
	 * @param aInPref
	 */
	public static ContactAccount loadContactAccountFromPrefs(Context context, AccountInPrefs aInPref) {
		ContactAccount contactAccount = null;
		Log.d(CoreConfig.LOG_TAG, TAG + "loadContactAccountFromPrefs, for kind " + aInPref);

		// Read the preferences
		SharedPreferencesManager spm = new SharedPreferencesManager(context, PREFS_FILE_NAME);

		String pPREFS_PROCESSED = null;
		String pPREFS_NAME = null;
		String pPREFS_TYPE = null;
		switch (aInPref) {
			case LOCAL_ACCOUNT:
				pPREFS_PROCESSED = PREFS_LOCAL_ACCOUNT_PROCESSED;
				pPREFS_NAME = PREFS_LOCAL_ACCOUNT_NAME;
				pPREFS_TYPE = PREFS_LOCAL_ACCOUNT_TYPE;
				break;

			case SINGLE_ACCOUNT:
				pPREFS_PROCESSED = PREFS_SINGLE_ACCOUNT_PROCESSED;
				pPREFS_NAME = PREFS_SINGLE_ACCOUNT_NAME;
				pPREFS_TYPE = PREFS_SINGLE_ACCOUNT_TYPE;
				break;

			case NATIVE_ACCOUNT:
				pPREFS_PROCESSED = PREFS_NATIVE_ACCOUNT_PROCESSED;
				pPREFS_NAME = PREFS_NATIVE_ACCOUNT_NAME;
				pPREFS_TYPE = PREFS_NATIVE_ACCOUNT_TYPE;
				break;

			default:
				Log.e(CoreConfig.LOG_TAG, TAG + "loadContactAccountFromPrefs: unknown kind " + aInPref);
				return contactAccount;
		}

		// Returns null until the processed flag is set. Once set, the account may still hold a
		// null name and type.
		if (spm.getBoolean(pPREFS_PROCESSED, false)) {
			contactAccount = new ContactAccount(context, spm.getString(pPREFS_NAME, null), spm.getString(pPREFS_TYPE, null), false);
		}

		Log.d(CoreConfig.LOG_TAG, TAG + "loadFromPrefs, for kind " + aInPref + " = " + ((contactAccount == null) ? "null" : contactAccount.toString()));
		return contactAccount;
	}

	/**
	 * Save into prefs the ContactAccount. The variable <code>aInPref</code> is used to know which ContactAccount to save.
	 * 
	 * @param context
	 * @param contactAccount
	 * @param aInPref
	 */
	public static void saveContactAccountToPrefs(Context context, ContactAccount contactAccount, AccountInPrefs aInPref) {
		Log.d(CoreConfig.LOG_TAG, TAG + "saveContactAccountToPrefs, for kind " + aInPref + " = " + ((contactAccount == null) ? "null" : contactAccount.toString()));

		// Read the preferences
		SharedPreferencesManager spm = new SharedPreferencesManager(context, PREFS_FILE_NAME);

		// Save the new values
		boolean processed = (contactAccount != null);
		String name = null;
		String type = null;

		if (contactAccount != null) {
			name = contactAccount.name;
			type = contactAccount.type;
		}

		String pPREFS_PROCESSED = null;
		String pPREFS_NAME = null;
		String pPREFS_TYPE = null;
		switch (aInPref) {
			case LOCAL_ACCOUNT:
				pPREFS_PROCESSED = PREFS_LOCAL_ACCOUNT_PROCESSED;
				pPREFS_NAME = PREFS_LOCAL_ACCOUNT_NAME;
				pPREFS_TYPE = PREFS_LOCAL_ACCOUNT_TYPE;
				break;

			case SINGLE_ACCOUNT:
				pPREFS_PROCESSED = PREFS_SINGLE_ACCOUNT_PROCESSED;
				pPREFS_NAME = PREFS_SINGLE_ACCOUNT_NAME;
				pPREFS_TYPE = PREFS_SINGLE_ACCOUNT_TYPE;
				break;

			case NATIVE_ACCOUNT:
				pPREFS_PROCESSED = PREFS_NATIVE_ACCOUNT_PROCESSED;
				pPREFS_NAME = PREFS_NATIVE_ACCOUNT_NAME;
				pPREFS_TYPE = PREFS_NATIVE_ACCOUNT_TYPE;
				break;

			default:
				Log.e(CoreConfig.LOG_TAG, TAG + "saveContactAccountToPrefs: unknown kind " + aInPref);
				return;
		}

		// A null account stores processed as false, so the next load returns null.
		spm.putBoolean(pPREFS_PROCESSED, processed);
		spm.putString(pPREFS_NAME, name);
		spm.putString(pPREFS_TYPE, type);
		spm.commit();
	}

	/**
	 * load from prefs the list of ContactAccount. The variable <code>aInPref</code> is used to know which list of ContactAccount to load.
	 * 
	 * @param context
	 * @param aInPref
	 * @return List<ContactAccount> the list obtained
	 */
	private static List<ContactAccount> loadListContactAccountFromPrefs(Context context, AccountInPrefs aInPref) {
		Log.d(CoreConfig.LOG_TAG, TAG + "loadListContactAccountFromPrefs, for kind " + aInPref);

		// Read the preferences
		SharedPreferencesManager spm = new SharedPreferencesManager(context, PREFS_FILE_NAME);

		List<ContactAccount> list = new ArrayList<ContactAccount>();
		int index = 0;
		String name = null;
		String type = null;
		// Reads slots 0, 1, 2 and so on up to the first slot missing a name or type; later slots
		// are never read.
		do {
			name = spm.getString(aInPref + "_" + index + PREFS_SUFIX_NAME, null);
			if (!TextUtils.isEmpty(name)) {
				type = spm.getString(aInPref + "_" + index + PREFS_SUFIX_TYPE, null);
				if (!TextUtils.isEmpty(type)) {
					Log.d(CoreConfig.LOG_TAG, TAG + "loadListContactAccountFromPrefs, for kind " + aInPref + " = " + aInPref + " name " + name + " type " + type);
					ContactAccount ca = new ContactAccount(context, name, type, false);
					ca.isDefault = spm.getBoolean(aInPref + "_" + index + PREFS_SUFIX_ISDEFAULT, false);
					ca.forcetotarget = spm.getInt(aInPref + "_" + index + PREFS_SUFIX_FORCE_TO_TARGET, -1);
					ca.readOnly = spm.getBoolean(aInPref + "_" + index + PREFS_SUFIX_READONLY, false);
					// A slot without a selected flag loads as excluded. A missing force-to-target
					// value loads as -1.
					ca.excluded = !spm.getBoolean(aInPref + "_" + index + PREFS_SUFIX_SELECTED, false);
					list.add(ca);
				}
			}
			index++;
		} while (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(type));

		return list;
	}

	/**
	 * Save into prefs the list of ContactAccount. The variable <code>aInPref</code> is used to know which list of ContactAccount to save. If the <code>list</code> of <code>ContactAccount</code> is
	 * null all the preferences are cleared, else the stored entries are reset and the elements of the <code>list</code> are saved.
	 * 
	 * @param context
	 * @param list
	 * @param aInPref
	 * @param multimode
	 *            value to determine if the accounts is multi mode
	 */
	protected static void saveListContactAccountToPrefsEx(Context context, List<ContactAccount> list, AccountInPrefs aInPref, boolean multimode) {

		// Read the preferences
		SharedPreferencesManager spm = new SharedPreferencesManager(context, PREFS_FILE_NAME);

		if (list != null) {

			int index = 0;
			String name = null;

			do {
				// Reset pass: every contiguous slot found by its type key keeps its name and type,
				// but loses its selected, default, force-to-target and read-only values. When the
				// loop ends, index equals the number of existing slots, so new accounts are
				// appended after them.
				name = spm.getString(aInPref + "_" + index + PREFS_SUFIX_TYPE, null);
				if (!TextUtils.isEmpty(name)) {
					spm.putBoolean(aInPref + "_" + index + PREFS_SUFIX_SELECTED, false);
					spm.putBoolean(aInPref + "_" + index + PREFS_SUFIX_ISDEFAULT, false);
					spm.putInt(aInPref + "_" + index + PREFS_SUFIX_FORCE_TO_TARGET, -1);
					spm.putBoolean(aInPref + "_" + index + PREFS_SUFIX_READONLY, false);
					index++;
				}
			} while (!TextUtils.isEmpty(name));
			spm.commit();

			for (ContactAccount ca : list) {
				if (ca != null) {

					// An account already stored under the same name and type reuses its slot;
					// otherwise it takes the next free index. Slots appended earlier in this loop
					// are searched too, so a repeated account overwrites its first slot.
					int findex = findIndex(aInPref, index, ca.name, ca.type, spm);
					if (findex == -1) {
						findex = index;
						index++;
					}

					spm.putString(aInPref + "_" + findex + PREFS_SUFIX_NAME, ca.name);
					spm.putString(aInPref + "_" + findex + PREFS_SUFIX_TYPE, ca.type);
					spm.putBoolean(aInPref + "_" + findex + PREFS_SUFIX_ISDEFAULT, ca.isDefault);
					spm.putInt(aInPref + "_" + findex + PREFS_SUFIX_FORCE_TO_TARGET, ca.forcetotarget);
					spm.putBoolean(aInPref + "_" + findex + PREFS_SUFIX_READONLY, ca.readOnly);

					// In multi-account mode only default accounts are stored as selected. The
					// others are also marked excluded on the in-memory object, which the caller
					// may return as is.
					if (multimode) {
						if (ca.isDefault) {
							spm.putBoolean(aInPref + "_" + findex + PREFS_SUFIX_SELECTED, true);
						} else {
							spm.putBoolean(aInPref + "_" + findex + PREFS_SUFIX_SELECTED, false);
							ca.excluded = true;
						}
					} else {
						spm.putBoolean(aInPref + "_" + findex + PREFS_SUFIX_SELECTED, true);
					}
					Log.d(CoreConfig.LOG_TAG, TAG + "saveListContactAccountToPrefsEx, save contactAccount.name " + ca.name + " contactAccount.type " + ca.type + " in index " + findex);
				}
			}
			spm.commit();
		} else {

			// A null list clears the whole preferences file. That also drops the local, single and
			// native account entries, not only this kind.
			spm.clear();
			spm.commit();
		}

	}

	/**
	 * Save into prefs the list of ContactAccount. The variable <code>aInPref</code> is used to know which list of ContactAccount to save. If the <code>list</code> of <code>ContactAccount</code> is
	 * null all the preferences are cleared, else the stored entries are reset and the elements of the <code>list</code> are saved.
	 * 
	 * @param context
	 * @param list
	 * @param aInPref
	 */
	public static void saveListContactAccountToPrefs(Context context, List<ContactAccount> list, AccountInPrefs aInPref) {
		Log.d(CoreConfig.LOG_TAG, TAG + "saveListContactAccountToPrefs, for kind " + aInPref + " = ");

		saveListContactAccountToPrefsEx(context, list, aInPref, false);
	}

	/**
	 * Compares name and type exactly and case-sensitively, unlike the list helpers above. The
	 * do-while checks index 0 even when pref_list_size is 0. type must not be null whenever
	 * compare is non-empty, since type.compareTo is called on it.
	 */
	private static int findIndex(AccountInPrefs aInPref, int pref_list_size, String compare, String type, SharedPreferencesManager spm) {

		if (spm != null && !TextUtils.isEmpty(compare)) {
			int index = 0;
			String nameAcc = null;
			String typeAcc = null;
			do {

				nameAcc = spm.getString(aInPref + "_" + index + PREFS_SUFIX_NAME, "");
				typeAcc = spm.getString(aInPref + "_" + index + PREFS_SUFIX_TYPE, "");

				Log.d(CoreConfig.LOG_TAG, TAG + "findIndex, nameAcc " + nameAcc + " in index " + index);
				if (compare.compareTo(nameAcc) == 0 && type.compareTo(typeAcc) == 0) {
					Log.d(CoreConfig.LOG_TAG, TAG + "findIndex, found return index " + index);
					return index;
				}

				index++;
			} while (index < pref_list_size);
		}

		return -1;
	}

	/**
	 * clean all the preferences
	 * 
	 * @param context
	 */
	public static void cleanPrefs(Context context) {
		Log.d(CoreConfig.LOG_TAG, TAG + "cleanPrefs ");

		// Read the preferences
		SharedPreferencesManager spm = new SharedPreferencesManager(context, PREFS_FILE_NAME);

		// Clears every kind stored in this prefs file, including the cached local account.
		spm.clear();
		spm.commit();

	}

	private static AccountInPrefs getAccountInPrefs(AccountMode accountMode) {

		AccountInPrefs kind = AccountInPrefs.MULTI_ACCOUNT;
		// A null accountMode throws NullPointerException in this switch.
		switch (accountMode) {
			case SINGLE_ACCOUNT:
				kind = AccountInPrefs.SINGLE_ACCOUNT;
				break;
			case RW_ACCOUNT:
				kind = AccountInPrefs.SINGLE_ACCOUNT;
				break;
			case MULTI_ACCOUNT:
				kind = AccountInPrefs.MULTI_ACCOUNT;
				break;

		}
		return kind;
	}

	/**
	 * this method set all the accounts as readonly except the default account
	 * 
	 * @param accounts
	 *            list of accounts
	 */
	private static void setMultiAccountReadOnly(List<ContactAccount> accounts) {
		Log.d(CoreConfig.LOG_TAG, TAG + "setMultiAccountReadOnly");
		if (accounts != null && accounts.size() > 0) {

			for (ContactAccount account : accounts) {
				if (account != null) {
					Log.d(CoreConfig.LOG_TAG, TAG + "setMultiAccountReadOnly  type " + account.type + " name " + account.name + " readonly " + account.readOnly + " default " + account.isDefault());
					// Only default accounts stay writable.
					if (!account.isDefault) {
						account.readOnly = true;
					} else {
						account.readOnly = false;
					}
				}
			}
		}

	}

}
