/*
 * A process-wide singleton that, once init has stored a Context, starts an ACTION_CALL with a sip:
 * URI for the number, carrying any option extras.
 */
package com.rallerio.mydialbox.external.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Places calls through Android's calling, which carries them over the SIP accounts.
 */
public class CallController {

	private static CallController instance = new CallController();

	private Context context;

	public static CallController getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	public void placeCallWithOption(String number, Bundle options) {
		// The number is appended as given, so "5550100123" becomes "sip:5550100123".
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("sip:" + number));
		if (options != null) {
			intent.putExtras(options);
		}
		// Needed because the stored context need not be an Activity, and starting an activity from
		// another context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// init must have run first, since context is null until then.
		context.startActivity(intent);
	}
}
