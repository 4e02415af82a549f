/*
 * Posts changePassword with the saved token and the new password, and wraps the reply in a
 * ChangePasswordResult. It performs network I/O.
 */
package com.rallerio.mydialbox.external.controller;

import android.content.Context;

import com.rallerio.mydialbox.webapi.MyDialBoxPrefManager;
import com.rallerio.mydialbox.webapi.Request;
import com.rallerio.mydialbox.webapi.result.ChangePasswordResult;

/**
 * The signed-in user's account.
 */
public class UserController {

	/** Sets the new password of the user whose token is saved. Call off the main thread. */
	public static ChangePasswordResult changeUserPassword(Context context, String password) {
		// With no saved token the token goes out empty. A failed call gives an empty reply, whose
		// code reads as 0.
		return new ChangePasswordResult(new Request().set("action", "changePassword")
				.set("token", new MyDialBoxPrefManager(context).getToken())
				.set("password", password).send());
	}
}
