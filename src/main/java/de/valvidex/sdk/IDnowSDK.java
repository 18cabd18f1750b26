/*
 * Keeps the transaction token in the app's private shared preferences under one key, so any
 * Context can read it back later.
 */
package de.valvidex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's entry class: the host app hands in its transaction token here.
 */
public class IDnowSDK {
	public static void setTransactionToken(Context context, String token) {
		// apply updates the in-memory preferences at once and writes to disk later, so a read
		// right after sees the token.
		preferences(context).edit().putString("transaction_token", token).apply();
	}

	public static String getTransactionToken(Context context) {
		// Gives null when no token was ever stored.
		return preferences(context).getString("transaction_token", null);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("de.valvidex.sdk", Context.MODE_PRIVATE);
	}
}
