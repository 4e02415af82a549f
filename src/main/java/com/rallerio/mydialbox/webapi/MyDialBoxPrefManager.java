/*
 * Reads and writes the user name, token and SIP account in the private "mydialbox" preferences.
 * Each setter uses commit, which writes synchronously, so the value is stored before the call
 * returns.
 */
package com.rallerio.mydialbox.webapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's saved values. A getter returns null when its value is unset.
 */
public class MyDialBoxPrefManager {

	private SharedPreferences prefs;

	public MyDialBoxPrefManager(Context context) {
		// Every instance opens the same named preferences, so values written through one instance
		// are read by the others.
		prefs = context.getSharedPreferences("mydialbox", Context.MODE_PRIVATE);
	}

	public String getUserName() {
		return prefs.getString("user_name", null);
	}

	public void setUserName(String userName) {
		prefs.edit().putString("user_name", userName).commit();
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public void setToken(String token) {
		prefs.edit().putString("token", token).commit();
	}

	public String getSipAccount() {
		return prefs.getString("sip_account", null);
	}

	public void setSipAccount(String sipAccount) {
		prefs.edit().putString("sip_account", sipAccount).commit();
	}
}
