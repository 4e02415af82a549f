/*
 * Lets a signed-in user set a new password. Both entry fields must be non-empty and equal after
 * trimming. UserController.changeUserPassword then runs on a worker thread, and its result code
 * decides between closing the screen and re-enabling the OK button. A checkbox switches both
 * fields together between masked and plain text. Toasts and view changes made from the worker are
 * posted to the main looper.
 */
package com.rallerio.mydialbox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.rallerio.mydialbox.R;
import com.rallerio.mydialbox.external.controller.UserController;
import com.rallerio.mydialbox.utils.StyleHelper;
import com.rallerio.mydialbox.webapi.result.ChangePasswordResult;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

	private Button btnOK = null;
	private EditText pwd1 = null;
	private EditText pwd2 = null;
	private CheckBox cbShowPWD = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new StyleHelper(this).setNoTitle();
		this.setContentView(R.layout.change_password);
		btnOK = findViewById(R.id.btn_ok);
		pwd1 = findViewById(R.id.txt_pwd1);
		pwd2 = findViewById(R.id.txt_pwd2);
		cbShowPWD = findViewById(R.id.cb_show_pwd);
		btnOK.setOnClickListener(this);
		cbShowPWD.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == cbShowPWD) {
			// pwd1's current type decides the direction, and both fields always switch together.
			if (pwd1.getInputType() == (InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				pwd1.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				pwd2.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			} else {
				pwd1.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pwd2.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		} else if (v == btnOK) {
			// Disabled before validation so repeated taps cannot start a second request. Each
			// failing path below turns it back on, while success closes the activity instead.
			btnOK.setEnabled(false);
			// Trimming makes input of only spaces count as empty, and makes " abc" match "abc".
			final String t_pwd1 = pwd1.getText().toString().trim();
			final String t_pwd2 = pwd2.getText().toString().trim();
			if (t_pwd1.equals("") || t_pwd2.equals("")) {
				Toast.makeText(getApplicationContext(),
						"Please fill out the complete contents!",
						Toast.LENGTH_SHORT).show();
				btnOK.setEnabled(true);
			} else if (!t_pwd1.equals(t_pwd2)) {
				Toast.makeText(getApplicationContext(),
						"The two passwords do not match!", Toast.LENGTH_SHORT)
						.show();
				btnOK.setEnabled(true);
			} else {
				
				Thread changePWD = new Thread(new Runnable() {
					@Override
					public void run() {
						// Runs off the UI thread. A null result is handled like any code other
						// than 200, so only 200 counts as success.
						ChangePasswordResult cpr = UserController.changeUserPassword(ChangePasswordActivity.this, t_pwd1);
						if (cpr != null && cpr.getRetCode() == 200) {
							new Handler(getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"Change Password success!",
											Toast.LENGTH_SHORT).show();
								}
							});
							// Called right after posting the toast. The toast uses the application
							// context, so it can still appear after this activity closes.
							finish();
						} else {
							new Handler(getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"Change Password failed!",
											Toast.LENGTH_SHORT).show();
									btnOK.setEnabled(true);
								}
							});
						}
					}
				});
				
				changePWD.start();
			}
		}
	}
}
