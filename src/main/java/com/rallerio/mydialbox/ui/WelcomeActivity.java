/*
 * Takes the static ListenState handed over by setListenState, once per screen. It then polls that
 * state every 500 ms on its Handler, showing getStateString, until isHasReady, when it calls
 * waitingUICallback and finishes.
 */
package com.rallerio.mydialbox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.rallerio.mydialbox.R;
import com.rallerio.mydialbox.ui.waiting.ListenState;
import com.rallerio.mydialbox.utils.StyleHelper;

/**
 * Welcome screen. Without a ListenState it closes after a moment; with one it waits until the
 * state is ready, hands over to waitingUICallback and closes.
 */
public class WelcomeActivity extends Activity {

	/**
	 * Static so it can be set before the activity exists. onCreate moves it into state.
	 */
	private static ListenState listenState;

	private ListenState state;
	private TextView text;
	/**
	 * Created with the activity on the main thread, so the polling runs there.
	 */
	private Handler handler = new Handler();

	/** The state that the next welcome screen waits on. */
	public static void setListenState(ListenState state) {
		listenState = state;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView.
		new StyleHelper(this).setNoTitle();
		text = new TextView(this);
		text.setText(R.string.app_name);
		setContentView(text);
		state = listenState;
		// Cleared so a later welcome screen without a new state does not wait on this one.
		listenState = null;
		// Without a state the screen finishes after 1500 ms. With one, the first poll comes after
		// 500 ms.
		handler.postDelayed(waiting, state == null ? 1500 : 500);
	}

	private Runnable waiting = new Runnable() {

		@Override
		public void run() {
			if (state == null) {
				finish();
				return;
			}
			// A null string keeps the previous text, at first the app name.
			if (state.getStateString() != null) {
				text.setText(state.getStateString());
			}
			if (state.isHasReady()) {
				state.waitingUICallback();
				finish();
			} else {
				// Reposts itself with no limit, so the screen stays open as long as the state is
				// not ready.
				handler.postDelayed(this, 500);
			}
		}
	};
}
