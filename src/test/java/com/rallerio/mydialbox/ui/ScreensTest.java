/*
 * Drives LoginActivity, WelcomeActivity, SipHome and ChangePasswordActivity under Robolectric
 * against a DialBoxServer started for each test on a free port, with Request.address pointed at
 * it. Web calls run on real background threads, so the tests poll with waitFor, which sleeps and
 * then idles the main looper, and with waitForStart, which drains the intents the app has started.
 * Any uncaught exception on any thread is recorded and fails the test in stopServer. Each test
 * reloads the users file into a fresh server, so passwords and tokens changed in one test do not
 * reach the next.
 */
package com.rallerio.mydialbox.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallerio.mydialbox.R;
import com.rallerio.mydialbox.external.controller.LoginController;
import com.rallerio.mydialbox.external.controller.SipController;
import com.rallerio.mydialbox.webapi.MyDialBoxPrefManager;
import com.rallerio.mydialbox.webapi.Request;
import com.rallerio.mydialbox.webapi.result.Provision;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.DialBoxServer;

/**
 * The screens' jobs as the app joins them, against the web API stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Application app = RuntimeEnvironment.getApplication();
	private MyDialBoxPrefManager pref = new MyDialBoxPrefManager(app);
	private HttpServer server;
	/**
	 * Written by the default uncaught-exception handler. A crash on a worker thread would
	 * otherwise go unnoticed by JUnit.
	 */
	private Throwable crash;

	@Before
	public void startServer() throws Exception {
		// Set before the server starts, so exceptions from the threads the activities start are
		// caught as well.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		// Port 0 lets the system pick a free port, which the next line reads back.
		server = DialBoxServer.start(0, "stubs/users.txt");
		Request.address = "http://localhost:" + server.getAddress().getPort() + "/api";
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Runs after the server stops, so a background thread that failed during the test fails it
		// here.
		assertNull(crash);
	}

	@Test
	public void startPrefillsNameAndWelcomeCloses() throws Exception {
		// Each row pairs the device's line-1 number with the name field the sign-in screen must
		// show. For example, "+861381234567" must leave the field empty.
		String[][] numbers = { { "+8613812345678", "8613812345678" }, { "+861381234567", "" },
				{ "15551234567", "5551234567" }, { "5551234567", "5551234567" } };
		for (String[] number : numbers) {
			shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number[0]);
			// The line-1 number is the assertion message, so a failure names the row.
			assertEquals(number[0], number[1], text(Robolectric.setupActivity(LoginActivity.class)));
		}
		pref.setUserName("alice");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("alice", text(login));
		// With a saved name, focus must start on the password field.
		assertTrue(login.findViewById(R.id.txt_pwd).isFocused());
		// Builds the welcome intent that the sign-in screen started. Because no ListenState was
		// set, WelcomeActivity finishes after 1500 ms of looper time, which the next line
		// advances.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				waitForStart(WelcomeActivity.class.getName())).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void loginWithNameOrPhoneOpensHomeWithUsersAccount() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Lets the start-up work start the SIP service and consumes that start, so the check at
		// the end can only see a start caused by a login.
		waitFor(() -> shadowOf(app).getNextStartedService() != null);
		// The second name is a phone number, which the server maps to its user through byPhone.
		for (String name : new String[] { "alice", "5550100001" }) {
			type(login, R.id.txt_name, name);
			type(login, R.id.txt_pwd, "secret1");
			click(login, R.id.btn_login);
			waitForStart(SipHome.class.getName());
			// The button being enabled again shows that the login thread has ended before the next
			// round types.
			waitFor(() -> login.findViewById(R.id.btn_login).isEnabled());
			// LoginController saves the name as typed, so after the phone round the saved name is
			// the number, not "alice".
			assertEquals(name, pref.getUserName());
		}
		// The server names the account after the user it resolved, so the phone login still yields
		// "alice".
		assertEquals("alice", pref.getSipAccount());
		// The server's sip_domain is the Host header without its port, so the key is
		// "alice@localhost".
		assertEquals("secret1", SipController.getAccounts(app).getString("alice@localhost", null));
		// Comes from getAndSetAndKeepProvision, which stops and then starts SipService after a
		// login.
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void loginRejectsEmptyFieldAndWrongPassword() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.txt_name, "alice");
		// A password of only a space must count as empty, and the button must stay enabled.
		type(login, R.id.txt_pwd, " ");
		click(login, R.id.btn_login);
		assertEquals(login.getString(R.string.user_or_pwd_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());
		type(login, R.id.txt_pwd, "wrong");
		click(login, R.id.btn_login);
		// The toast text is the server's return_reason, which LoginController posts to the main
		// looper. waitFor idles that looper.
		waitFor(() -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
		// A failed login saves no token.
		assertNull(pref.getToken());
	}

	@Test
	public void showPasswordSwitchesMask() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		EditText pwd = login.findViewById(R.id.txt_pwd);
		click(login, R.id.cb_show_pwd);
		// 0x81 is the input type the field must have while masked.
		assertNotEquals(0x81, pwd.getInputType());
		click(login, R.id.cb_show_pwd);
		assertEquals(0x81, pwd.getInputType());
	}

	@Test
	public void forgotPasswordSendsSmsToKnownPhone() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.txt_name, "5550100999");
		click(login, R.id.forgot_password);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Child 1 of the dialog's layout is the phone field, prefilled from the name field.
		EditText phone = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
		View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		View decor = dialog.getWindow().getDecorView();
		assertEquals("5550100999", phone.getText().toString());
		phone.setText("");
		ok.performClick();
		// With an empty phone, OK must leave the same dialog open.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		phone.setText("5550100999");
		ok.performClick();
		waitFor(() -> "Unknown phone number".equals(ShadowToast.getTextOfLatestToast()));
		// An unknown number gives the server's 404 reason as a toast and keeps the dialog
		// attached.
		assertTrue(decor.isAttachedToWindow());
		phone.setText("5550100001");
		ok.performClick();
		// A known phone closes the dialog once the reply arrives.
		waitFor(() -> !decor.isAttachedToWindow());
		assertEquals("Your password has been sent to you by SMS", ShadowToast.getTextOfLatestToast());

		click(login, R.id.forgot_password);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Dismissal is posted to the main looper, so the looper is idled before the check.
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
	}

	@Test
	public void helpExitAndShowLogin() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.btn_help);
		assertEquals(login.getString(R.string.help_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The first options-menu item must finish the activity.
		shadowOf(login).clickMenuItem(0);
		assertTrue(login.isFinishing());
		// showLogin must start LoginActivity again.
		LoginActivity.showLogin(login);
		waitForStart(LoginActivity.class.getName());
	}

	@Test
	public void startProvisionsPublicAccountAndUseCardCalls() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		waitFor(() -> shadowOf(app).getNextStartedService() != null);
		// The start-up provisioning stored the public "card" account with its password from the
		// users file.
		assertEquals("cardpass", SipController.getAccounts(app).getString("card@localhost", null));
		// Clears the provision fetched at start, so use_card has to go through its slower path
		// while a dialog is shown.
		login.publicProvision = null;
		click(login, R.id.use_card);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// ACTION_CALL has no component, so waitForStart matches on the action.
		Intent call = waitForStart(Intent.ACTION_CALL);
		// CallController builds the data as "sip:" followed by the number.
		assertEquals("sip:5550100123", call.getDataString());
	}

	@Test
	public void useCardWithoutServerTimesOut() throws Exception {
		// With the server stopped, every Request.send returns an empty JSONObject.
		server.stop(0);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.use_card);
		// Real time for the background attempt to fail. The next line then advances the looper's
		// clock 15 s past any timeout the screen posted.
		Thread.sleep(2000);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(login.getString(R.string.connect_overtime), ShadowToast.getTextOfLatestToast());
		// Drains every started activity and checks that none is a call.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
			assertNotEquals(Intent.ACTION_CALL, intent.getAction());
		}
	}

	@Test
	public void autoSignInWaitsForProvisionThenOpensHome() throws Exception {
		// An account and SIP account are saved as if from an earlier sign-in, which the sign-in
		// screen treats as a returning user.
		SipController.addAccount(app, new Provision("alice", "secret1", "localhost"));
		pref.setSipAccount("alice");
		server.stop(0);
		// An activity is created and destroyed first. The count of exactly one thread below
		// requires that it leaves no GetProvisionThread running.
		Robolectric.buildActivity(LoginActivity.class).setup().destroy();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof LoginActivity.GetProvisionThread).count() == 1);
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		// With the server down, the welcome screen keeps polling and stays open after 2 s.
		assertFalse(welcome.isFinishing());
		// Starts a new server on a new port and updates Request.address, so the waiting thread's
		// next try can succeed.
		startServer();
		// Each poll advances 500 ms of looper time, one welcome poll interval.
		waitFor(() -> {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			return welcome.isFinishing();
		});
		// Once provisioning succeeds, the sign-in screen closes and SipHome is started.
		assertTrue(login.isFinishing());
		waitForStart(SipHome.class.getName());
	}

	@Test
	public void changePasswordFromHomeScreen() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.txt_name, "bob");
		type(login, R.id.txt_pwd, "secret2");
		click(login, R.id.btn_login);
		// The home screen's content is its single button, found as child 0 of android.R.id.content
		// and clicked.
		SipHome home = Robolectric.buildActivity(SipHome.class,
				waitForStart(SipHome.class.getName())).setup().get();
		((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
				waitForStart(ChangePasswordActivity.class.getName())).setup().get();
		// Spaces around the first entry must not count as a mismatch. The login with "newpw" at
		// the end shows the password was saved without them.
		type(screen, R.id.txt_pwd1, " newpw ");
		type(screen, R.id.txt_pwd2, "newpw");
		click(screen, R.id.btn_ok);
		waitFor(() -> "Change Password success!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
		assertTrue(LoginController.login(login, "bob", "newpw"));
	}

	@Test
	public void changePasswordRejectsAndEnablesOkAgain() throws Exception {
		ChangePasswordActivity screen = Robolectric.setupActivity(ChangePasswordActivity.class);
		// The third case fails at the server because no token is saved in this test, so
		// changePassword gets an unknown user and returns 401.
		String[][] cases = { { "", "a", "Please fill out the complete contents!" },
				{ "a", "b", "The two passwords do not match!" },
				{ "a", "a", "Change Password failed!" } };
		for (String[] c : cases) {
			type(screen, R.id.txt_pwd1, c[0]);
			type(screen, R.id.txt_pwd2, c[1]);
			click(screen, R.id.btn_ok);
			// OK is enabled again after each reply, so the next case can click it.
			waitFor(() -> c[2].equals(ShadowToast.getTextOfLatestToast())
					&& screen.findViewById(R.id.btn_ok).isEnabled());
		}
		assertFalse(screen.isFinishing());
	}

	@Test
	public void showPasswordSwitchesBothFields() {
		ChangePasswordActivity screen = Robolectric.setupActivity(ChangePasswordActivity.class);
		EditText pwd1 = screen.findViewById(R.id.txt_pwd1);
		EditText pwd2 = screen.findViewById(R.id.txt_pwd2);
		click(screen, R.id.cb_show_pwd);
		assertNotEquals(0x81, pwd1.getInputType());
		assertEquals(pwd1.getInputType(), pwd2.getInputType());
		click(screen, R.id.cb_show_pwd);
		assertEquals(0x81, pwd1.getInputType());
		assertEquals(0x81, pwd2.getInputType());
	}

	/** Focuses the field, as the user's tap does, and types the text. */
	private static void type(Activity activity, int id, String text) {
		// Sets focus before the text, as a tap would. Screens that act on the focused field see
		// the right one.
		shadowOf(activity).setCurrentFocus(activity.findViewById(id));
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(LoginActivity login) {
		return ((TextView) login.findViewById(R.id.txt_name)).getText().toString();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Runs the main looper's due tasks until the condition holds, for 10 s at most. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of 50 ms sleep give the 10 s limit. The condition is checked before each
		// round, so a condition that already holds costs nothing.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
			// Runs the tasks that background threads posted, such as toasts and activity starts,
			// before the next check.
			shadowOf(getMainLooper()).idle();
		}
	}

	/** Waits until an activity of this class name, or else of this action, is started. */
	private Intent waitForStart(String classOrAction) throws InterruptedException {
		Intent[] next = new Intent[1];
		// Takes the started intents in order and discards those that don't match. An intent with a
		// component is compared by class name, one without by action.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
				&& classOrAction.equals(next[0].getComponent() != null
						? next[0].getComponent().getClassName() : next[0].getAction()));
		return next[0];
	}
}
