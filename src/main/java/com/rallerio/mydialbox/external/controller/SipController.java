/*
 * Keeps SIP accounts in the private "sip_accounts" preferences, one entry per account@domain with
 * the password as its value, and starts or stops SipService, which registers them.
 */
package com.rallerio.mydialbox.external.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rallerio.mydialbox.service.SipService;
import com.rallerio.mydialbox.webapi.result.Provision;

/**
 * The SIP accounts, one entry per account@domain with its password, and the SIP service that
 * registers them.
 */
public class SipController {

	public static SharedPreferences getAccounts(Context context) {
		return context.getSharedPreferences("sip_accounts", Context.MODE_PRIVATE);
	}

	public static void addAccount(Context context, Provision provision) {
		// Account "alice" on domain "localhost" gives the key "alice@localhost". Adding the same
		// account and domain again overwrites its password, and commit writes before returning.
		getAccounts(context).edit().putString(
				provision.getAccount() + "@" + provision.getDomain(),
				provision.getPassword()).commit();
	}

	public static int getAccountCount(Context context) {
		// Counts every entry in "sip_accounts".
		return getAccounts(context).getAll().size();
	}

	public static void startSipService(Context context) {
		context.startService(new Intent(context, SipService.class));
	}

	public static void stopSipService(Context context) {
		context.stopService(new Intent(context, SipService.class));
	}
}
