/*
 * Keeps the reply's return_code as an int. optInt reads the string "200" as 200 and gives 0 when
 * the code is missing, as after a failed call.
 */
package com.rallerio.mydialbox.webapi.result;

import org.json.JSONObject;

/**
 * The web API's reply to changePassword.
 */
public class ChangePasswordResult {

	private int retCode;

	public ChangePasswordResult(JSONObject json) {
		retCode = json.optInt("return_code");
	}

	public int getRetCode() {
		return retCode;
	}
}
