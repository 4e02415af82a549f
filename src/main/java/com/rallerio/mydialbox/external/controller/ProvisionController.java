/*
 * Requests getProvision with or without the saved token and turns a "200" reply into a Provision.
 * For the signed-in user it stores the account through SipController, restarts SipService over the
 * stored accounts and records the account name.
 */
package com.rallerio.mydialbox.external.controller;

import android.content.Context;

import com.rallerio.mydialbox.webapi.MyDialBoxPrefManager;
import com.rallerio.mydialbox.webapi.Request;
import com.rallerio.mydialbox.webapi.result.Provision;

import org.json.JSONObject;

/**
 * Fetches SIP accounts from the web API's getProvision. Call off the main thread.
 */
public class ProvisionController {

	/** The public account, asked for without a token; null when none is handed out. */
	public static Provision tryGetProvision(Context context) {
		// The token is null here, which Request.set sends as an empty value.
		return getProvision(null);
	}

	public static void applyProvision(Context context, Provision provision) {
		SipController.addAccount(context, provision);
	}

	/** The saved user's account, applied and kept; returns whether one was had. */
	public static boolean getAndSetAndKeepProvision(Context context) {
		MyDialBoxPrefManager pref = new MyDialBoxPrefManager(context);
		// With no saved token, getToken returns null and the request goes out with an empty token.
		Provision provision = getProvision(pref.getToken());
		if (provision == null) {
			return false;
		}
		applyProvision(context, provision);
		// The service is stopped before it is started, so it comes up afresh and reads the account
		// list that now includes the one just added.
		SipController.stopSipService(context);
		SipController.startSipService(context);
		// Recorded only after the account has been stored and the service restarted.
		pref.setSipAccount(provision.getAccount());
		return true;
	}

	private static Provision getProvision(String token) {
		JSONObject json = new Request().set("action", "getProvision").set("token", token).send();
		// Covers failed calls too, since their empty reply has no return_code.
		if (!"200".equals(json.optString("return_code"))) {
			return null;
		}
		// Missing fields come through as "" from optString, not null.
		return new Provision(json.optString("sip_account"),
				json.optString("sip_password"), json.optString("sip_domain"));
	}
}
