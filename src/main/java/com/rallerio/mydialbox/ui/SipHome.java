/*
 * An activity whose whole content is one button; a tap on it opens ChangePasswordActivity.
 */
package com.rallerio.mydialbox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.rallerio.mydialbox.R;

/**
 * Home screen after sign-in.
 */
public class SipHome extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The button is the content view itself, with no layout around it.
		Button btnChangePassword = new Button(this);
		btnChangePassword.setText(R.string.change_password);
		btnChangePassword.setOnClickListener(this);
		setContentView(btnChangePassword);
	}

	@Override
	public void onClick(View view) {
		startActivity(new Intent(this, ChangePasswordActivity.class));
	}
}
