/*
 * Keeps the list of contact accounts that sync reads and writes, in one of three modes fixed at
 * construction: a single native sync-adapter account, several raw-contacts accounts, or a default
 * account chosen from a parsed account config. getContactAccounts is the central refresh; in
 * native mode it also resets syncAdapterAccount, which getRawContactUri, hasSyncAdapterAccount,
 * enableAutoSync and requestSync then rely on. Server-id lookups go through a lazily built map
 * from sync-server id to account, which resetServerIdMap drops and the next lookup rebuilds.
 * Account choices are written to prefs through AccountTools, and in native mode loadNativeAccounts
 * reads the stored account back on each refresh.
 */
package com.vallevel.service.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.sync.client.engine.engineclient.BMapping;
import com.vallevel.sync.client.pim.api.PIMException;
import com.vallevel.tools.account.AccountTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.account.ContactAccount.AccountInPrefs;
import com.vallevel.tools.account.ContactAccountParserConfig;
import com.vallevel.tools.account.ContactAccountParserConfig.AccountMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class AccountController
{
	/**
	 * The trailing && false makes this constant false, so every DEBUG-guarded log is skipped; only
	 * the checks on CoreConfig.DEBUG itself still log.
	 */
	private static final boolean DEBUG = CoreConfig.DEBUG && false;

	/**
	 * Set once in the constructor; the raw-contacts flag takes precedence over the native flag, so
	 * passing both as true selects MODE_RAWCONTACTS.
	 */
	private AccountControllerMode mode;

	/**
	 * Holds the same list object that getContactAccounts last returned; applySingleAccount clears
	 * and refills it in place, so callers holding that list see the change.
	 */
	private List<ContactAccount> accounts;
	/**
	 * Only filled in raw-contacts and default modes; in MODE_NATIVE it stays null and
	 * getExcludedAccounts returns an empty list.
	 */
	private List<ContactAccount> configAccounts;

	// account of the native sync adapter (MODE_NATIVE only)
	private ContactAccount syncAdapterAccount = null;
	/**
	 * May be null, and clearListener nulls it; getContactAccounts checks it before notifying.
	 */
	private IAccountsListener accountsListener;
	/**
	 * Replaced by the parsed config's mode outside MODE_NATIVE; only SINGLE_ACCOUNT triggers the
	 * trimming in getContactAccounts.
	 */
	private AccountMode accountMode = AccountMode.RW_ACCOUNT;

	// server id -> contact account
	private Map<String, ContactAccount> serverIdMap;
	/**
	 * Filled on the first successful getDefaultAccount call; nothing in this class clears it, so
	 * later refreshes of accounts do not change the returned default.
	 */
	private ContactAccount cachedDefaultAccount;

	private Context context;

	/**
	 * Parses the account config only for the raw-contacts and default modes, then performs a first
	 * refresh so that accounts (and in native mode syncAdapterAccount) are populated before any
	 * getter runs; in single-account default mode that refresh may already call the listener.
	 */
	public AccountController(Context context, int accountConfigId,
			boolean bUseRawContacts, boolean bUseNativeAccount,
			IAccountsListener accountsListener)
	{
		super();

		this.context = context;
		this.accountsListener = accountsListener;

		if (bUseRawContacts)
			mode = AccountControllerMode.MODE_RAWCONTACTS;
		else if (bUseNativeAccount)
			mode = AccountControllerMode.MODE_NATIVE;
		else
			mode = AccountControllerMode.MODE_DEFAULT;

		switch (mode)
		{
		case MODE_NATIVE:
		{
			if (DEBUG)
			{
				Log.d(CoreConfig.LOG_TAG, "AccountController - AccountControllerImpl, "
						+ "mode=" + mode);
			}
			break;
		}
		case MODE_RAWCONTACTS:
		case MODE_DEFAULT:
		{
			ContactAccountParserConfig contactAccountParserConfig = new ContactAccountParserConfig();
			contactAccountParserConfig.loadAndParse(this.context,
					accountConfigId);

			accountMode = contactAccountParserConfig.getMode();
			configAccounts = contactAccountParserConfig.getContactAccountComponents();

			if (mode == AccountControllerMode.MODE_DEFAULT)
			{
				if (DEBUG)
				{
					Log.d(CoreConfig.LOG_TAG,
							"AccountController - AccountControllerImpl, " + "mode=" + mode + ", single account = "
									+ contactAccountParserConfig.isSingleAccount());
				}
			}
			else
			{
				if (DEBUG)
				{
					Log.d(CoreConfig.LOG_TAG, "AccountController - AccountControllerImpl, " + "mode=" + mode);
				}
			}
			break;
		}
		default:
		{
			break;
		}
		}

		// Initial load; in default mode with SINGLE_ACCOUNT this can persist a newly chosen single
		// account and fire onSingleAccountChanged during construction.
		getContactAccounts();
	}

	public final void clearListener()
	{
		this.accountsListener = null;
	}

	public final AccountControllerMode getMode()
	{
		return mode;
	}

	/**
	 * Always true outside MODE_NATIVE; in native mode it refreshes first, so the answer reflects
	 * the accounts currently registered with the system, not the last cached value.
	 */
	public final boolean hasSyncAdapterAccount()
	{
		boolean bRet = true;
		// no sync adapter account when using RawContact system
		if (mode == AccountControllerMode.MODE_NATIVE)
		{
			getContactAccounts();
			if (syncAdapterAccount == null)
				bRet = false;
		}
		if (!bRet)
		{
			Log.w(CoreConfig.LOG_TAG,
					"AccountController - checkSyncAdapterAccount: contact sync account check failed.");
		}
		return bRet;
	}

	/**
	 * In native mode the URI carries account_name and account_type query parameters so the
	 * contacts provider scopes raw contacts to the sync-adapter account; it refreshes first and
	 * throws PIMException with code 12 when no such account exists.
	 */
	public final Uri getRawContactUri() throws PIMException
	{
		Uri rawContactUri;

		if (mode == AccountControllerMode.MODE_NATIVE)
		{
			getContactAccounts();
			if (syncAdapterAccount == null)
			{
				Log.e(
						CoreConfig.LOG_TAG,
						"AccountController - getRawContactUri: invalid contact sync adapter.");
				throw new PIMException("Invalid contact sync adapter",
						12);
			}
			rawContactUri = ContactsContract.RawContacts.CONTENT_URI
					.buildUpon()
					.appendQueryParameter(
							"account_name",
							syncAdapterAccount.name)
					.appendQueryParameter(
							"account_type",
							syncAdapterAccount.type).build();
		}
		else
		{
			rawContactUri = ContactsContract.RawContacts.CONTENT_URI;
		}

		return rawContactUri;
	}

	/**
	 * Rebuilds the account list for the current mode and stores it in accounts before returning
	 * it; any other mode value returns the stored list unchanged.
	 */
	public final List<ContactAccount> getContactAccounts()
	{
		List<ContactAccount> ret = null;

		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG,
					"AccountController - getContactAccounts, " + "mode=" + mode);
		}

		switch (mode)
		{
		case MODE_NATIVE:
		{
			ret = loadNativeAccounts();
			accounts = ret;
			break;
		}
		case MODE_RAWCONTACTS:
		{
			ret = AccountTools.getSyncContactsAccounts(context, false,
					configAccounts, accountMode);
			accounts = ret;
			// With every isDefault flag cleared, getDefaultAccount can only pick an account
			// flagged by isForceToTarget in this mode.
			clearDefaultFlags();
			break;
		}
		case MODE_DEFAULT:
		{
			ret = AccountTools.getSyncContactsAccounts(context, false,
					configAccounts, accountMode);
			accounts = ret;
			// Must run before applySingleAccount: when prefs hold no single account, that method
			// picks the account flagged here. Example: [A excluded, B, C] with empty prefs marks B
			// default, applySingleAccount saves B, excludes C, leaves [B] and returns true, so the
			// listener is called.
			ensureDefaultAccount();
			// applySingleAccount is evaluated before the listener check, so the prefs and list are
			// updated even when no listener is set.
			if ((accountMode == AccountMode.SINGLE_ACCOUNT)
					&& applySingleAccount() && accountsListener != null)
			{
				if (DEBUG)
				{
					Log.d(CoreConfig.LOG_TAG, "AccountController - getContactAccounts: "
							+ "single account has changed. Notify listener.");
				}
				accountsListener.onSingleAccountChanged();
			}

			break;
		}
		default:
		{
			ret = accounts;
			break;
		}
		}

		// -1 stands for a null list, so the log tells a null list apart from an empty one.
		final int componentCount = ret == null ? -1 : ret.size();
		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG, "AccountController - getContactAccounts: found accounts #" + componentCount);
		}
		if (DEBUG && ret != null)
		{
			Log.v(CoreConfig.LOG_TAG, "AccountController - getContactAccounts: accounts = " + Arrays.toString(ret.toArray()));
		}

		return ret;
	}

	/**
	 * Returns a list of zero or one account. Only the type comes from the stored prefs account;
	 * the name is taken from the first system account of that type, so with several accounts of
	 * one type the stored name is not matched. Any exception is logged and the list is returned
	 * with whatever it held, while syncAdapterAccount may already have been set from prefs.
	 */
	private List<ContactAccount> loadNativeAccounts()
	{
		List<ContactAccount> ret = new ArrayList<ContactAccount>(1);

		String accountType = null;
		String accountName = null;

		try
		{
			// load the native account stored in prefs
			ContactAccount contactAccountInPrefs = AccountTools
					.loadContactAccountFromPrefs(context,
							AccountInPrefs.NATIVE_ACCOUNT);

			if (contactAccountInPrefs != null)
			{
				accountType = contactAccountInPrefs.type;
				// Provisional value; the branches below either clear it or rebuild it from the
				// account found in the system.
				syncAdapterAccount = contactAccountInPrefs;
			}
			else
			{
				syncAdapterAccount = null;
			}

			if (accountType != null)
			{
				// getAccountsByType returns an array, possibly empty; the first element wins.
				Account[] syncAccounts = AccountManager.get(context).getAccountsByType(accountType);
				if (syncAccounts.length > 0)
				{
					accountName = syncAccounts[0].name;
				}

				// fall back on scanning all accounts for the first one
				// of the expected type
				if (accountName == null)
				{
					for (final Account account : AccountManager.get(context).getAccounts())
					{
						if (account.type.equals(accountType))
						{
							accountName = account.name;
							break;
						}
					}
				}

				// if no account was stored in prefs, create it when one exists in the system
				// otherwise, clear it if it no longer exists in the system, or refresh it
				if (syncAdapterAccount == null)
				{
					if (null != accountName)
					{
						syncAdapterAccount = new ContactAccount(context,
								accountName, accountType);
						if (DEBUG)
						{
							Log.d(CoreConfig.LOG_TAG, "AccountController - getSyncAdapterAccount: account newly created: " + syncAdapterAccount);
						}
					}
					else
					{
						if (DEBUG)
						{
							Log.d(CoreConfig.LOG_TAG, "AccountController - getSyncAdapterAccount: still no accounts found.");
						}
					}
				}
				else
				{
					if (null == accountName)
					{
						if (DEBUG)
						{
							Log.d(CoreConfig.LOG_TAG, "AccountController - getSyncAdapterAccount: account has been deleted");
						}

						// The stored account's type no longer exists in the system, so the adapter
						// account is dropped and SyncManager is told through a service command.
						syncAdapterAccount = null;

						Log.w(CoreConfig.LOG_TAG, "AccountController - onAccountsUpdated: account deleted, clear sync infos.");
						DeviceServiceApi.sendCommand(context, "SyncManager",
																	"service.sync.SyncManager.accountupdated");
					}
					else
					{
						// Rebuilt with the system's current name, so a stored name that differs
						// from the first system account of that type is replaced by it.
						syncAdapterAccount = new ContactAccount(context,
								accountName, accountType);
						if (DEBUG)
						{
							Log.d(CoreConfig.LOG_TAG, "AccountController - getSyncAdapterAccount: no change, account still exist: " + syncAdapterAccount);
						}
					}
				}

				if (syncAdapterAccount != null)
				{
					ret.add(syncAdapterAccount);
				}
			}
			else
			{
				// Checks CoreConfig.DEBUG rather than DEBUG, so this warning still appears in
				// debug builds.
				if (CoreConfig.DEBUG)
				{
					Log.w(CoreConfig.LOG_TAG, "AccountController - getSyncAdapterAccount: account NOT yet defined.");
				}
			}

		}
		catch (Exception e)
		{
			Log.e(CoreConfig.LOG_TAG, "AccountController - getSyncAdapterAccount: Exception ", e);
		}

		return ret;
	}

	/**
	 * Reduces accounts to at most one entry, the single account. It returns true whenever the
	 * account stored in prefs was absent or no longer in the list, including when a replacement
	 * was just saved and when none could be found. It iterates accounts directly, so it expects
	 * getContactAccounts to have stored a list.
	 */
	private boolean applySingleAccount()
	{
		boolean changed = false;
		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG, "AccountController - setSingleAccount");
		}

		ContactAccount singleAccount = AccountTools.loadContactAccountFromPrefs(context,
																					AccountInPrefs.SINGLE_ACCOUNT);

		boolean singleFound = false;

		if (singleAccount != null)
		{
			for (ContactAccount account : accounts)
			{
				// Matching relies on ContactAccount.equals; the instance from the fresh list then
				// replaces the prefs copy so the kept entry carries the list's current fields.
				if (account.equals(singleAccount))
				{
					Log.i(CoreConfig.LOG_TAG,
							"AccountController - setSingleAccount: account still exist = " + singleAccount);
					singleFound = true;
					account.isDefault = true;
					singleAccount = account;
					break;
				}
			}

			if (singleFound == false)
			{
				// forget the account stored in prefs
				Log.w(CoreConfig.LOG_TAG, "AccountController - setSingleAccount: single account in prefs "
										+ "isn't valid anymore = " + singleAccount);

				AccountTools.saveContactAccountToPrefs(context, null,
														AccountInPrefs.SINGLE_ACCOUNT);

				singleAccount = null;
			}
		}

		// look for a new default account
		// if there's only 1 account defined, simply set it to default
		for (ContactAccount account : accounts)
		{
			if (account.equals(singleAccount))
			{
				continue;
			}
			else
			{
				if ((singleAccount == null) && account.isDefault)
				{
					Log.i(CoreConfig.LOG_TAG, "AccountController - setSingleAccount: found new single contact account - " + account);

					AccountTools.saveContactAccountToPrefs(context, account,
																AccountInPrefs.SINGLE_ACCOUNT);

					singleAccount = account;
				}
				else
				{
					// Only when exactly one account exists and none was chosen does a non-default
					// account become the single account.
					if ((singleAccount == null) && (accounts.size() == 1))
					{
						Log.i(CoreConfig.LOG_TAG, "AccountController - setSingleAccount: only 1 account - set as new single contact account - " + account);
						AccountTools.saveContactAccountToPrefs(context, account, AccountInPrefs.SINGLE_ACCOUNT);
						singleAccount = account;
					}
					else
					{
						// any other account is excluded
						account.excluded = true;
					}
				}
			}
		}

		// Cleared in place rather than replaced, so the list object already handed out by
		// getContactAccounts shrinks too.
		accounts.clear();

		// update the contact account list with a single one
		if (singleAccount != null)
		{
			accounts.add(singleAccount);
		}
		else
		{
			// Reached when the list was empty, or had several accounts with none stored or flagged
			// default; accounts is then left empty.
			Log.e(CoreConfig.LOG_TAG, "AccountController - setSingleAccount: no default account found whereas SingleAccount is set");
		}

		// signal the single account has changed
		if (!singleFound)
		{
			changed = true;
		}

		return changed;
	}

	private void clearDefaultFlags()
	{
		if (accounts != null && accounts.size() > 0)
		{
			for (ContactAccount account : accounts)
			{
				account.isDefault = false;
			}
		}
	}

	/**
	 * Ensures at most one extra default flag: if no non-excluded account is already default, the
	 * first non-excluded one becomes default. Example: [A excluded, B, C] marks B. If all are
	 * excluded or the list is empty or null, nothing changes.
	 */
	private void ensureDefaultAccount()
	{
		if (accounts != null && accounts.size() > 0)
		{
			boolean found = false;
			for (ContactAccount account : accounts)
			{
				if (account.isDefault && !account.excluded)
				{
					found = true;
					break;
				}
			}
			// set the first non-excluded account as default
			// if no account is already flagged as default
			if (!found)
			{
				for (ContactAccount account : accounts)
				{
					if (!account.excluded)
					{
						account.isDefault = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds serverIdMap by looking up each account's local id in the mappings loaded with type 1.
	 * Accounts without a mapping are left out, and if two accounts map to the same server id the
	 * later one wins. It calls getContactAccounts, so it also refreshes the list and may notify
	 * the listener, and it expects that call to return a non-null list.
	 */
	private final void preloadServerIdMap()
	{
		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG, "AccountController - preloadAccountServerIds");
		}

		List<ContactAccount> accounts = getContactAccounts();
		serverIdMap = new HashMap<String, ContactAccount>(accounts.size());

		// get list of BMappings table for a PIM Type
		Map<String, String> acountServerId = BMapping.loadMappings(context,
				1);

		for (ContactAccount account : accounts)
		{
			// find the BProp with the Id of the current account
			final long localId = AccountTools.getAccountLocalId(account);
			// The mapping is keyed by the local id as a decimal string, for example 42 becomes
			// "42".
			final String accountServerId = acountServerId
					.get(String.valueOf(localId));

			if (DEBUG)
			{
				Log.d(CoreConfig.LOG_TAG, "AccountController - preloadAccountServerIds: name=" + account.name
						+ ", type=" + account.type + ", serverId="
						+ accountServerId);
			}

			if (accountServerId != null)
				serverIdMap.put(accountServerId, account);
		}
	}

	/**
	 * Makes the next getServerId or raw-contacts getWritableAccount call rebuild the map from
	 * current accounts and mappings.
	 */
	public final void resetServerIdMap()
	{
		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG, "AccountController - resetAccountServerIds");
		}

		serverIdMap = null;
	}

	/**
	 * Reverse lookup by a linear scan over the map, requiring exact name and type matches; returns
	 * null when no mapped account matches, and with duplicates the first hit in HashMap iteration
	 * order.
	 */
	public final String getServerId(String name, String type)
	{
		// If Map of Account ServerId is not loaded
		if (serverIdMap == null)
		{
			if (DEBUG)
			{
				Log.d(CoreConfig.LOG_TAG, "AccountController - getAccountServerId: regenerate the list.");
			}

			// Load or reload it
			preloadServerIdMap();
		}

		if (serverIdMap != null)
		{
			for (Map.Entry<String, ContactAccount> entry : serverIdMap
					.entrySet())
			{
				if (entry != null)
				{
					String serverId = entry.getKey();
					ContactAccount contactAccount = entry.getValue();

					if ((null != contactAccount.name)
							&& (null != contactAccount.type)
							&& contactAccount.name.equals(name)
							&& contactAccount.type.equals(type))
					{
						return serverId;
					}
				}
			}
		}

		return null;
	}

	@SneakyThrows
	public final ContactAccount getWritableAccount(String serverId)
	{
		ContactAccount result = null;

		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG,
					"AccountController - getWritableAccount, " + "mode=" + mode);
		}

		switch (mode)
		{
		case MODE_NATIVE:
		{
			// getWritableAccount() == getAdapterSyncAccount()
			result = syncAdapterAccount;
			break;
		}
		case MODE_DEFAULT:
		{
			// return Default Contact Account
			result = getDefaultAccount();
			break;
		}
		case MODE_RAWCONTACTS:
		{
			// If the current contact has no accountServerId,
			// none of its accounts is linked to the sync server
			if (serverId == null)
			{
				throw new PIMException(
						"Contact has no sync account server ID",
						12);
			}

			if (DEBUG)
			{
				Log.d(CoreConfig.LOG_TAG,
						"AccountController - getServerIdAccount - Server Id = "
								+ serverId);
			}

			// If Map of Account ServerId is not loaded
			if (serverIdMap == null)
			{
				if (DEBUG)
				{
					Log.d(CoreConfig.LOG_TAG, "AccountController - getServerIdAccount - "
							+ "Preloading Map of AccountServerId...");
				}

				// Load it
				preloadServerIdMap();
			}

			if (serverIdMap != null)
			{
				if (DEBUG)
				{
					Log.d(CoreConfig.LOG_TAG, "AccountController - getServerIdAccount - "
							+ "Mapof AccountServerId loaded.");
				}

				// Get the Entry in the Map for this ServerId
				result = serverIdMap.get(serverId);
			}
			else if (DEBUG)
			{
				Log.d(CoreConfig.LOG_TAG, "AccountController - getServerIdAccount - "
						+ "Map of AccountServerId is null.");
			}

			if (result == null)
			{
				// No account is mapped to this ServerId
				throw new PIMException(
						"Contact has unknown sync account server ID",
						12);
			}

			// If Contact's Account is ReadOnly
			if (result.readOnly)
			{
				// Refuse to write to a read only account
				throw new PIMException(
						"Contact Account is read only, so Contact has incorrect sync account server ID",
						12);
			}

			break;
		}
		default:
		{
			break;
		}
		}

		return result;
	}

	/**
	 * Null in every mode except MODE_NATIVE; it does not refresh, so it reflects the last
	 * getContactAccounts call.
	 */
	public final ContactAccount getSyncAdapterAccount()
	{
		ContactAccount result = null;

		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG,
					"AccountController - getAdapterSyncAccount");
		}

		switch (mode)
		{
		case MODE_NATIVE:
		{
			result = syncAdapterAccount;
			break;
		}
		default:
		{
			break;
		}
		}

		return result;
	}

	/**
	 * Picks the first account flagged default or forced to target and not excluded, then caches
	 * it. When no account qualifies the cache stays null, so the next call searches again.
	 */
	public final ContactAccount getDefaultAccount()
	{
		ContactAccount result = null;

		if (cachedDefaultAccount == null && accounts != null)
		{
			cachedDefaultAccount = null;
			for (ContactAccount account : accounts)
			{
				if ((account.isDefault || account.isForceToTarget())
						&& !account.excluded)
				{
					cachedDefaultAccount = account;
					result = cachedDefaultAccount;
					break;
				}
			}
		}
		else
		{
			result = cachedDefaultAccount;
		}

		return result;
	}

	/**
	 * Reads the configured accounts, not the refreshed list, so exclusions set by
	 * applySingleAccount on refreshed accounts only show here if those are the same objects.
	 */
	public final List<ContactAccount> getExcludedAccounts()
	{
		List<ContactAccount> accountList = new ArrayList<ContactAccount>();
		if (configAccounts == null)
		{
			return accountList;
		}
		for (ContactAccount account : configAccounts)
		{
			if (account.excluded)
			{
				accountList.add(account);
			}
		}
		return accountList;
	}

	/**
	 * Acts only in MODE_NATIVE and only when sAuthority is 2; it refreshes first so the flags are
	 * applied to the account currently registered with the system.
	 */
	public final void enableAutoSync(boolean autoSyncEnabled,
			boolean syncableEnabled, int sAuthority)
	{
		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG,
					"AccountController - enableAutoSync, " + "mode=" + mode);
		}

		switch (mode)
		{
		case MODE_NATIVE:
		{
			if (sAuthority == 2)
			{
				getContactAccounts();
				if (syncAdapterAccount == null)
				{
					Log.w(CoreConfig.LOG_TAG, "AccountController - enableAutoSync: no sync adapter account.");
				}
				else
				{
					syncAdapterAccount.enableAutoSync(autoSyncEnabled);
					syncAdapterAccount.enableSyncable(syncableEnabled);
				}
			}
			break;
		}
		default:
		{
			break;
		}
		}
	}

	/**
	 * Uses the adapter account from the last refresh; outside MODE_NATIVE it is always null, so
	 * this returns false.
	 */
	public final boolean isAutoSyncEnabled()
	{
		boolean bRet = false;

		if (syncAdapterAccount != null)
		{
			bRet = syncAdapterAccount.autoSyncEnabled();
		}

		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG, "AccountController - autoSyncEnabled bRet " + bRet);
		}

		return bRet;
	}

	/**
	 * Only writes prefs; accounts is not reloaded until the next getContactAccounts. Returns false
	 * for a null or empty list, and in native mode unless the list holds exactly one non-null
	 * account.
	 */
	public final boolean setContactAccounts(List<ContactAccount> contactAccounts)
	{
		boolean bRet = false;

		if (contactAccounts != null && contactAccounts.size() > 0)
		{
			switch (mode)
			{
			case MODE_NATIVE:
			{
				if (contactAccounts.size() == 1 && contactAccounts.get(0) != null)
				{
					AccountTools.saveContactAccountToPrefs(context,
															contactAccounts.get(0),
															AccountInPrefs.NATIVE_ACCOUNT);
					if (DEBUG)
					{
						Log.d(CoreConfig.LOG_TAG, "AccountController - setContactAccounts: "
											+ String.valueOf(contactAccounts.get(0)));
					}
					bRet = true;
				}
				else
				{
					Log.e(CoreConfig.LOG_TAG, "AccountController - setContactAccounts MODE_NATIVE invalid parameters ");
				}
				break;

			}
			case MODE_RAWCONTACTS:
			{
				AccountTools.saveListContactAccountToPrefs(context,
																contactAccounts,
																AccountInPrefs.MULTI_ACCOUNT);

				if (DEBUG)
				{
					Log.w(CoreConfig.LOG_TAG, "AccountController - setContactAccounts " +
													"MODE_RAWCONTACTS");
				}

				bRet = true;
				break;
			}
			case MODE_DEFAULT:
			{
				AccountTools.saveListContactAccountToPrefs(context,
																contactAccounts,
																AccountInPrefs.MULTI_ACCOUNT);
				if (DEBUG)
				{
					Log.w(CoreConfig.LOG_TAG, "AccountController - setContactAccounts "
												+ "MODE_DEFAULT");
				}
				bRet = true;
				break;
			}

			}
		}

		if (DEBUG)
		{
			Log.d(CoreConfig.LOG_TAG, "AccountController - setContactAccounts bRet " + bRet);
		}

		return bRet;
	}

	public final void clearPrefs()
	{
		AccountTools.cleanPrefs(context);
	}

	/**
	 * Requests a forced, expedited sync for the adapter account, so outside MODE_NATIVE or with no
	 * adapter account it returns false. It also returns false, without requesting, when a sync for
	 * that account and authority is already active.
	 */
	public final boolean requestSync(String sAuthority, boolean bWaitForStart)
	{
		boolean bRet = false;

		Bundle bundle = new Bundle();
		bundle.putBoolean("exmpty_sync", true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		ContactAccount syncContactAccount = getSyncAdapterAccount();

		if (syncContactAccount != null)
		{
			if (DEBUG)
				Log.d(CoreConfig.LOG_TAG, "AccountController - requestSync - sAuthority "
									+ sAuthority + "start requestSync PARAM_EMPTY_SYNC");

			Account account = new Account(syncContactAccount.name,
					syncContactAccount.type);

			if (!ContentResolver.isSyncActive(account, sAuthority))
			{
				if (CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.LOG_TAG, "AccountController - requestSync - requestSync for " + sAuthority);
				}

				ContentResolver.requestSync(account, sAuthority, bundle);
				bRet = true;

				Thread.yield();

				if (bWaitForStart)
				{
					// Its boolean result is not used; true is returned once the request has been
					// made, even if waiting was cut short.
					waitForSyncStart(account, sAuthority, true);
				}
			}
		}
		else
		{
			Log.e(CoreConfig.LOG_TAG, "AccountController - requestSync - " +
									"invalid syncContactAccount.");
		}

		return bRet;
	}

	// blocks until the sync for this account and authority is active or no longer pending
	private static boolean waitForSyncStart(Account account, String sAuthority,
			boolean a_CheckStarted)
	{
		if (DEBUG)
		{
			Log.v(CoreConfig.LOG_TAG, "AccountController - waitRequestSync - "
					+ "a_CheckStarted " + a_CheckStarted);
		}

		// Polls every 250 ms with no timeout, so the calling thread blocks until the sync starts
		// or is no longer pending (it ran between two polls, or was dropped).
		// An interrupt is logged and ends the wait. a_CheckStarted only affects logging.
		while (!ContentResolver.isSyncActive(account, sAuthority)
				&& ContentResolver.isSyncPending(account, sAuthority))
		{
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				Log.e(CoreConfig.LOG_TAG, "AccountController - waitRequestSync ",
						e);
				// Restores the interrupt flag that catching InterruptedException cleared, so code
				// further up the calling thread can still see the interrupt.
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return true;
	}
}
