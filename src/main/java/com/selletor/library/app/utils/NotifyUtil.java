/*
 * Posts notifications with title, text, icons, optional sound, vibration and tap target through
 * the system notification manager; cancelAll removes all of them.
 */
package com.selletor.library.app.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotifyUtil {

	private NotificationCompat.Builder mBuilder;

	private NotificationManager mNotificationManager;

	private Context context;

	public NotifyUtil(Context context) {
		this.mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.context = context;
	}

	/**
	 *
	 * @param needSound 新消息提示时是否需要提示音
	 * @param needVibrate 新消息提示时是否需要震动
	 */
	public void setNotify(String title, String content, String ticker, int bigIcon, int smallIcon, int id, boolean needSound, boolean needVibrate, Intent jumpTo) {
		// One builder is kept and reused; sound and vibration are set or cleared on each call.
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(context);
		}
		mBuilder.setSmallIcon(smallIcon);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);
		mBuilder.setTicker(ticker);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), bigIcon));
		if (needSound) {
			// 铃声
			Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(soundUri);
		} else {
			mBuilder.setSound(null);
		}
		if (needVibrate) {
			// 振动
			long[] pattern = {2000, 1000, 4000};
			mBuilder.setVibrate(pattern);
		} else {
			mBuilder.setVibrate(null);
		}
		// Tapping the notification opens jumpTo.
		if (jumpTo != null) {
			mBuilder.setContentIntent(PendingIntent.getActivity(context, id, jumpTo, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The notification stays after a tap; it goes away only through cancelAll or the user.
		mBuilder.setAutoCancel(false);
		// Posting again with the same id replaces the shown notification instead of adding
		// another.
		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * 清楚所有通知
	 */
	public void cancelAll() {
		mNotificationManager.cancelAll();
	}
}
