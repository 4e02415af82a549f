/*
 * Builds a URL-encoded form with chained set calls. send then POSTs the form as UTF-8 to the
 * static address and parses the whole reply into a JSONObject. Every failure becomes an empty
 * object, so callers test return_code instead of catching exceptions.
 */
package com.rallerio.mydialbox.webapi;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * One call of the web API: the values set are posted as a form, and the reply is read as JSON.
 */
public class Request {

	/** The web API's address. */
	public static String address = "http://localhost:8080/api";

	/**
	 * Grows with each set call and is never reset, so one Request serves one call.
	 */
	private StringBuilder form = new StringBuilder();

	/** A null value is sent empty. */
	public Request set(String key, String value) {
		// Separates pairs with '&'. set("a","1").set("b",null) gives "a=1&b=".
		if (form.length() > 0) {
			form.append('&');
		}
		// Both key and value are percent-encoded, so '&' or '=' inside a value cannot split the
		// form.
		form.append(Uri.encode(key)).append('=').append(Uri.encode(value == null ? "" : value));
		return this;
	}

	/** Returns the reply, or an empty JSONObject when the call fails. */
	public JSONObject send() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			// Enabling output makes HttpURLConnection send a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			// The \A delimiter makes next() return the whole stream at once.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			// An empty body parses as an empty object.
			String reply = scanner.hasNext() ? scanner.next() : "{}";
			in.close();
			// A body that is not a JSON object throws here and falls into the catch.
			return new JSONObject(reply);
		} catch (Exception e) {
			Log.w("Request", "web API call failed", e);
			// Callers reading this get "" from optString and 0 from optInt.
			return new JSONObject();
		}
	}
}
