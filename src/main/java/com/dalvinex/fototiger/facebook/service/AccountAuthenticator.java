/*
 * Answers the system AccountManager for the app's account type. Adding an account returns the name
 * and type of the account from FotobounceAccount.get(), and every feature query is answered false.
 * Credential confirmation and token labels give null, while editing properties, token requests and
 * credential updates throw UnsupportedOperationException.
 */
package com.dalvinex.fototiger.facebook.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.dalvinex.fototiger.library.model.FotobounceAccount;

/**
 * Authenticator of the app's own account type. The account holds no password and no tokens; it
 * only owns the raw contacts of the people tagged in the app.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	public AccountAuthenticator(Context context) {
		super(context);
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		// There is a single account, created on demand.
		Account account = FotobounceAccount.get();
		// The bundle holds just the account name and type, with no intent and no error key, which
		// AccountManager reads as an add that finished without showing any screen.
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		// The features argument is never read, so every query gets false whatever was asked.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

}
