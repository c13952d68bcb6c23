package com.syvitia.crm.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

/**
 * The dialog that tells the player a CRM page failed: a title, the error text and one button that
 * closes it.
 */
public class ErrorTipDialog {

	private Activity activity;
	private AlertDialog dialog;

	private ErrorTipDialog(Activity activity) {
		this.activity = activity;
	}

	public static ErrorTipDialog create(Activity activity) {
		return new ErrorTipDialog(activity);
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void show(String title, String content, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(content);
		if (TextUtils.isEmpty(button)) {
			// Without a button text the system's own OK label is used.
			builder.setPositiveButton(android.R.string.ok, null);
		} else {
			builder.setPositiveButton(button, null);
		}
		// A null listener means the button just closes the dialog; the dialog is kept for
		// isShowing.
		dialog = builder.show();
	}
}
