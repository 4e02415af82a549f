/*
 * Wraps an Activity to apply window features. setNoTitle requests a window without a title bar,
 * which Android accepts only before content is set.
 */
package com.rallerio.mydialbox.utils;

import android.app.Activity;
import android.view.Window;

/**
 * Window styles shared by the screens. Call before setContentView.
 */
public class StyleHelper {

	private Activity activity;

	public StyleHelper(Activity activity) {
		this.activity = activity;
	}

	public void setNoTitle() {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
