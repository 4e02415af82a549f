/*
 * Login screen that also drives start-up. onCreate fills in the user name from stored preferences
 * or the device line number, then always launches WelcomeActivity. When a SIP account already
 * exists, it also registers as WelcomeActivity's ListenState and polls for provisioning in
 * GetProvisionThread until hasReady can be reported; waitingUICallback then opens SipHome and
 * finishes this screen. Every onStart fetches a public provision in the background, which the
 * use-card action needs before it places a call. Login, password recovery and the card call run
 * their network work on worker threads and return to the UI thread through handlers or
 * runOnUiThread.
 */
package com.rallerio.mydialbox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerio.mydialbox.R;
import com.rallerio.mydialbox.external.controller.CallController;
import com.rallerio.mydialbox.external.controller.LoginController;
import com.rallerio.mydialbox.external.controller.ProvisionController;
import com.rallerio.mydialbox.external.controller.SipController;
import com.rallerio.mydialbox.ui.waiting.ListenState;
import com.rallerio.mydialbox.utils.StyleHelper;
import com.rallerio.mydialbox.webapi.MyDialBoxPrefManager;
import com.rallerio.mydialbox.webapi.Request;
import com.rallerio.mydialbox.webapi.result.Provision;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener,
		ListenState {

	private ImageButton btnLogin = null;
	private TextView txt_use_card = null;
	private EditText txt_name = null;
	private EditText txt_pwd = null;
	private CheckBox cb_showPWD = null;
	private ImageButton btnHelp;

	/**
	 * Item id used both when adding the exit entry in onCreateOptionsMenu and when matching it in
	 * onOptionsItemSelected.
	 */
	private static final int EXIT_MENU = 0x00000000;

	/**
	 * Set only by GetProvisionThread after a successful provision fetch, and read through
	 * isHasReady. It is written from a worker thread.
	 */
	private boolean hasReady = false;

	/**
	 * Created in onCreate on the main thread, so runnables that the login thread posts to it run
	 * on the UI thread.
	 */
	private Handler uiHandler = null;
	private MyDialBoxPrefManager pref = null;
	private TextView forgotPassword = null;
	/**
	 * Shared dialog built in onCreate and shown by the use-card action; onStop cancels it. The
	 * login and password-recovery paths use their own local ProgressDialog instead.
	 */
	private ProgressDialog pd;

	/**
	 * Uses the window token of the currently focused view, so a view must hold focus when this is
	 * called.
	 */
	void hideSoftKeyBoard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, not just the first, so the public provision is fetched again each
		// time the screen comes back to the foreground.
		setPublicProvision();
	}

	@Override
	protected void onStop() {
		super.onStop();
		pd.cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		
		new StyleHelper(this).setNoTitle();
		this.setContentView(R.layout.login);

		CallController.getInstance().init(getApplicationContext());
		pref = new MyDialBoxPrefManager(this);
		uiHandler = new Handler();
		btnLogin = findViewById(R.id.btn_login);
		forgotPassword = findViewById(R.id.forgot_password);
		btnHelp = findViewById(R.id.btn_help);
		txt_use_card = findViewById(R.id.use_card);
		txt_name = findViewById(R.id.txt_name);
		txt_name.setHint(getString(R.string.user_name) + " "
				+ getString(R.string.or) + " "
				+ getString(R.string.phone_number));
		txt_pwd = findViewById(R.id.txt_pwd);
		cb_showPWD = findViewById(R.id.cb_show_pwd);

		btnLogin.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		forgotPassword.setOnClickListener(this);
		txt_use_card.setOnClickListener(this);
		cb_showPWD.setOnClickListener(this);

		// A stored user name is filled in and focus moves to the password field. The device line
		// number is read only when no name is stored.
		String userName = pref.getUserName();
		if (userName != null) {
			txt_name.setText(userName);
			txt_pwd.requestFocus();
		} else {
			TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String number = phoneMgr.getLine1Number();

			// A leading "+" is dropped first. A number beginning with 86 is filled in whole only
			// if exactly 11 characters follow the 86. Otherwise an 11-character number loses a
			// leading 1, so "1" plus ten digits becomes those ten digits, and a 10-character
			// number is kept. Any other length leaves the field empty. An 11-character number
			// starting with 86 takes the first branch and is never filled.
			if (number != null) {
				if (number.startsWith("+")) {
					number = number.substring(1);
				}

				if (number.startsWith("86")) {
					if (number.substring(2).length() == 11) {
						txt_name.setText(number);
					}
				} else if (number.length() == 11) {
					if (number.startsWith("1")) {
						number = number.substring(1);
					}
					txt_name.setText(number);
				} else if (number.length() == 10) {
					txt_name.setText(number);
				}
			}
		}

		String sipAccount = pref.getSipAccount();

		// Provision polling starts only when SipController reports at least one account and a
		// non-empty SIP account is stored; otherwise hasReady stays false.
		if (SipController.getAccountCount(getApplicationContext()) != 0
				&& sipAccount != null && !sipAccount.equals("")) {
			WelcomeActivity.setListenState(this);
			Thread getProvisionThread = new GetProvisionThread();
			getProvisionThread.start();
		}

		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Written by setPublicProvision's worker thread and read by the use-card worker.
	 * tryingGetPublicPs is true only while a fetch is in flight, so the use-card path does not
	 * start a second one.
	 */
	protected Provision publicProvision;
	protected boolean tryingGetPublicPs;
	
	private void setPublicProvision() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				tryingGetPublicPs = true;
				publicProvision = ProvisionController
						.tryGetProvision(getApplicationContext());
				tryingGetPublicPs = false;
				// Only a successful fetch is applied. The SIP service is then stopped and started
				// again, after the provision has been applied.
				if (publicProvision != null) {
					ProvisionController.applyProvision(
							getApplicationContext(), publicProvision);
					SipController.stopSipService(getApplicationContext());
					SipController.startSipService(getApplicationContext());
				}
			}
		}).start();
	}

	public void setBtnLoginEnable(boolean enable) {
		btnLogin.setEnabled(enable);
	}

	@Override
	public void onClick(View view) {
		if (view == forgotPassword) {
			LinearLayout dialogView = new LinearLayout(this);
			dialogView.setPadding(20, 20, 20, 20);
			dialogView.setOrientation(LinearLayout.VERTICAL);
			// Filled in with whatever is in the user-name field, which may hold a phone number.
			final EditText phone_text = new EditText(this);
			if (txt_name.getText().length() > 0) {
				phone_text.setText(txt_name.getText());
			}
			TextView text = new TextView(this);
			text.setText(R.string.pls_enter_your_phone_number);
			dialogView.addView(text);
			dialogView.addView(phone_text);
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.retrieve_password)
					.setView(dialogView)
					.setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog, int which) {
									final String phoneNumber = phone_text
											.getText().toString();
									// An empty phone number does nothing, and the dialog stays
									// open because of the mShowing flag cleared below.
									if (!TextUtils.isEmpty(phoneNumber)) {
										hideSoftKeyBoard();
										final ProgressDialog pd = new ProgressDialog(
												LoginActivity.this);
										pd.setMessage(getString(R.string.pls_wait));
										pd.setCancelable(false);
										pd.setCanceledOnTouchOutside(false);
										pd.show();
										new Thread(new Runnable() {

											@Override
											public void run() {
												// Sends a sendSms request with the stored token and
												// the entered number. The response's return_reason
												// is shown as a toast whatever the outcome.
												JSONObject json = new Request()
														.set("action",
																"sendSms")
														.set("token",
																pref.getToken())
														.set("phone",
																phoneNumber)
														.send();
												try {
													pd.cancel();
													final String msg = json
															.getString("return_reason");
													runOnUiThread(new Runnable() {
														public void run() {
															Toast.makeText(
																	getApplicationContext(),
																	msg,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													});

													// Any return_code other than "200" returns early
													// without dismissing, so the dialog stays open for
													// another attempt.
													if (!json.get("return_code")
															.equals("200")) {
														return;
													}
													try {
														// Sets mShowing back to true so that the dismiss
														// below takes effect. While the flag is false,
														// dismiss leaves the dialog open.
														Field field = dialog
																.getClass()
																.getSuperclass()
																.getDeclaredField(
																		"mShowing");
														field.setAccessible(true);
														field.set(dialog, true);
													} catch (Exception e1) {
														Log.w("DialogHelper",
																"设置对话框是否自动关闭失败",
																e1);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
												dialog.dismiss();
											}
										}).start();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel must also set mShowing back to true before dismiss,
									// because the flag was cleared when the dialog was shown.
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										field.set(dialog, true);
									} catch (Exception e1) {
										Log.w("DialogHelper",
												"设置对话框是否自动关闭失败", e1);
									}
									dialog.dismiss();
								}
							}).show();
			// Mark the dialog as not showing so a button click does not close it automatically
			try {
				Field field = dialog.getClass().getSuperclass()
						.getDeclaredField("mShowing");
				field.setAccessible(true);
				field.set(dialog, false);
			} catch (Exception e) {
				Log.w("DialogHelper", "设置对话框是否自动关闭失败", e);
			}
		} else if (view == btnLogin) {
			// Stays disabled until the login thread reports back. The empty-input path re-enables
			// it at once.
			btnLogin.setEnabled(false);
			final String name = txt_name.getText().toString().trim();
			final String pwd = txt_pwd.getText().toString().trim();
			if (name.equals("") || pwd.equals("")) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.user_or_pwd_empty),
						Toast.LENGTH_SHORT).show();
				btnLogin.setEnabled(true);
			} else {
				final ProgressDialog pd = new ProgressDialog(this);
				pd.setCancelable(false);
				pd.setCanceledOnTouchOutside(false);
				pd.setMessage(getString(R.string.logining));
				pd.show();
				Thread loginThread = new Thread(new Runnable() {

					@Override
					public void run() {
						final boolean b_login = LoginController.login(
								LoginActivity.this, name, pwd);

						// The button is re-enabled and the dialog closed whether or not login
						// succeeded. Only success hides the keyboard.
						uiHandler.post(new Runnable() {

							@Override
							public void run() {
								if (b_login) {
									hideSoftKeyBoard();
								}
								setBtnLoginEnable(true);
								pd.cancel();
							}
						});
					}
				});
				loginThread.start();
			}
		} else if (view == cb_showPWD) {
			// Compares against the exact masked type, so any other input type is treated as plain
			// and switches to masked.
			if (txt_pwd.getInputType() == (InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				txt_pwd.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				Log.d("mydebug", "pwd:" + txt_pwd.getInputType());
			} else {
				txt_pwd.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				Log.d("mydebug", "pwd:" + txt_pwd.getInputType());
			}

		} else if (view == btnHelp) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.help)
					.setMessage(R.string.help_message)
					.setPositiveButton(R.string.ok,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();

		} else if (view == txt_use_card) {
			// Reuses the shared dialog. The delayed task cancels it after 15000 ms (15 s) and
			// shows a timeout toast, but only if the dialog is still showing then.
			pd.setMessage(getString(R.string.pls_wait));
			pd.show();
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (pd != null && pd.isShowing()) {
						try {
							pd.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(getApplicationContext(), getString(R.string.connect_overtime), Toast.LENGTH_SHORT).show();
					}
				}
			}, 15000);
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// If no public provision is held and none is being fetched, a fetch starts and
					// this thread waits one second. A fetch that takes longer leaves
					// publicProvision null, and no call is placed.
					if (publicProvision == null && !tryingGetPublicPs) {
						setPublicProvision();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					if (publicProvision != null) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								CallController.getInstance().placeCallWithOption("5550100123", null);
							}
						});
						
					}
				}
			}).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, EXIT_MENU, 0, "").setTitle(R.string.exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Only the exit item finishes the activity; every item still goes on to the superclass.
		case EXIT_MENU:
			finish();
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}

	public static void showLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		context.startActivity(intent);
	}

	@Override
	public boolean isHasReady() {
		return hasReady;
	}

	private void setHasReady(boolean hasReady) {
		this.hasReady = hasReady;
	}

	@Override
	public void waitingUICallback() {
		// Called back through ListenState. Opening SipHome also finishes this screen, so it is not
		// left underneath.
		Intent sipHome = new Intent(LoginActivity.this, SipHome.class);
		startActivity(sipHome);
		finish();
	}

	/**
	 * Retries once per second until getAndSetAndKeepProvision returns true or the activity is
	 * destroyed.
	 * Success then marks the activity ready.
	 */
	class GetProvisionThread extends Thread {
		@Override
		public void run() {
			boolean result = false;
			// The loop ends on the first success or once the activity is destroyed. An interrupted
			// sleep is only logged, and the loop continues.
			do {
				result = ProvisionController
						.getAndSetAndKeepProvision(getApplicationContext());

				if (result) {
					setHasReady(true);
				} else {
					Log.e("mydebug", "getProvisionTHread try again!!");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Log.e("mydebug", "getProvisionTHread.isRun!!");
			} while (!result && !isDestroyed());
		}
	}

	@Override
	public String getStateString() {
		return null;
	}
}
