/*
 * Builds one Account from string resources on first use and registers it with AccountManager when
 * no account of that type exists yet; later calls return the cached object.
 */
package com.dalvinex.fototiger.library.model;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;

public class FotobounceAccount {

    /**
     * Null until the first get() call, then reused for every later call.
     */
    private static Account sAccount;

    public static Account get() {
        if (sAccount == null) {
            String accountName = FotobounceApplication.getAppContext().getResources().getString(R.string.default_account_name);
            String accountType = FotobounceApplication.getAppContext().getResources().getString(R.string.account_type);
            sAccount = new Account(accountName, accountType);
            AccountManager accountManager = AccountManager.get(FotobounceApplication.getAppContext());
            // The nested get() does not recurse again because sAccount is already assigned above.
            Account[] accounts = accountManager.getAccountsByType(get().type);
            // Registration happens only when no account of this type exists, so an existing
            // account of that type with another name is left in place.
            if (accounts.length == 0) {
                accountManager.addAccountExplicitly(sAccount, null, null);
            }
        }
        return sAccount;
    }

    /**
     * Read from resources on each call rather than cached.
     */
    public static String getContactGroupName() {
        return FotobounceApplication.getAppContext().getResources().getString(R.string.contacts_group_name);
    }
}
