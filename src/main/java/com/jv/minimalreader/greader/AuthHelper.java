package com.jv.minimalreader.greader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * The device's accounts and the Reader token of a Google account, through AccountManager. The
 * token calls block: they are made off the UI thread. They give "" when no token comes.
 */
public class AuthHelper {
	public static final String TAG = "AuthHelper";
	public static final String ACCOUNT_TYPE = "com.google";
	public static final String TOKEN_TYPE = "reader";

	public static Account[] getAccounts(Context context) {
		return AccountManager.get(context).getAccounts();
	}

	/** The activity lets the system ask the user to allow the app the first time. */
	public static String getAuthToken(Context context, String accountName, Activity activity) {
		try {
			Bundle result = AccountManager.get(context).getAuthToken(new Account(accountName, ACCOUNT_TYPE),
					TOKEN_TYPE, null, activity, null, null).getResult();
			String token = result.getString(AccountManager.KEY_AUTHTOKEN);
			if (token != null) return token;
		} catch (Exception e) {
			Log.e(TAG, "getAuthToken", e);
		}
		return "";
	}

	/** Drops the refused token from the cache and asks for a new one. */
	public static String getRefreshedAuthToken(Context context, String accountName, Activity activity, String oldToken) {
		AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, oldToken);
		return getAuthToken(context, accountName, activity);
	}
}
