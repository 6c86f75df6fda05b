package com.selletor.library.app.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One modal wait dialog with a message at a time.
 */
public class LoadingDialog {

	private static ProgressDialog dialog;

	public static void show(Context context, String message) {
		dismiss();
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	/** Safe when nothing is showing, or when the screen that showed it is gone. */
	public static void dismiss() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (RuntimeException e) {
			// its window went away with its screen
		}
		dialog = null;
	}

	private LoadingDialog() {
	}
}
