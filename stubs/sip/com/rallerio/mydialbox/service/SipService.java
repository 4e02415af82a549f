/*
 * Stand-in for the SIP engine, a device-side VoIP stack that is not rebuilt here. It only logs
 * the accounts that it would register and unregister.
 */
package com.rallerio.mydialbox.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.rallerio.mydialbox.external.controller.SipController;

public class SipService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		for (String account : SipController.getAccounts(this).getAll().keySet()) {
			Log.i("SipService", "would register " + account);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("SipService", "would unregister all accounts");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
