/*
 * Posts a login action with the name and password. On return_code "200" it saves the name and
 * token, fetches, applies and keeps the user's SIP account, and opens SipHome. Otherwise it shows
 * the server's return_reason as a toast on the main thread and returns false.
 */
package com.rallerio.mydialbox.external.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rallerio.mydialbox.ui.SipHome;
import com.rallerio.mydialbox.webapi.MyDialBoxPrefManager;
import com.rallerio.mydialbox.webapi.Request;

import org.json.JSONObject;

/**
 * Signs in with the web API.
 */
public class LoginController {

	/** With a user name or phone number. Call off the main thread. */
	public static boolean login(final Context context, String name, String pwd) {
		JSONObject json = new Request().set("action", "login").set("name", name)
				.set("password", pwd).send();
		// A failed call gives an empty JSONObject, whose optString is "", so it counts as a
		// rejection with an empty reason.
		if ("200".equals(json.optString("return_code"))) {
			MyDialBoxPrefManager pref = new MyDialBoxPrefManager(context);
			// Saved as typed, so a login by phone number saves the number.
			pref.setUserName(name);
			pref.setToken(json.optString("token"));
			// Reads the token back from the preferences, so it must come after setToken.
			ProvisionController.getAndSetAndKeepProvision(context);
			context.startActivity(new Intent(context, SipHome.class));
			return true;
		}
		final String reason = json.optString("return_reason");
		// The method runs off the main thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), reason,
						Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}
}
