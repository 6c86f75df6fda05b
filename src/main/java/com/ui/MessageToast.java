/*
 * Turns one reply status into a short toast: a few statuses have a message of their own, and any
 * other counts as success only when its error byte is zero.
 */
package com.ui;

import android.content.Context;
import android.widget.Toast;

import com.jaldano.dvsonghan.R;
import com.service.MessageService;

/**
 * Shows the toast for a camera reply's status: (command code << 8) | error, error 0 meaning done.
 */
public class MessageToast {

	public static void show(Context context, int status) {
		int text;
		switch (status) {
		case MessageService.DOWNLOAD_DONE:
			text = R.string.download_success;
			break;
		case MessageService.DOWNLOAD_BROKEN:
			text = R.string.download_fail;
			break;
		case 69379:
			text = R.string.file_not_exist;
			break;
		case 69888:
			text = R.string.delete_success;
			break;
		case 69121:
			text = R.string.get_index_fail;
			break;
		case 70148:
			text = R.string.file_damage;
			break;
		default:
			// For example, 0x1200 has low byte 0 and shows success, 0x1201 shows failure, and 0
			// itself is failure because it carries no command.
			text = (status & 0xFF) == 0 && status != 0 ? R.string.setting_command_success : R.string.setting_command_fail;
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	private MessageToast() {
	}
}
