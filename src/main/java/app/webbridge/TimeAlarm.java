/*
 * Receives the daily broadcasts that MainActivity.scheduleDailyAlarm registers. It posts a
 * reminder notification only when MainActivity is not the base activity of any running task, and
 * tapping the notification opens MainActivity. The notification uses id 0, the same id
 * MainActivity cancels in onCreate.
 */
package app.webbridge;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import util.BinaryIo;

public class TimeAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BinaryIo.logDebug("TimeAlarm", "onReceive");
		boolean running = isAppRunning(context, MainActivity.class.getName());
		if (!running) {
			showNotification(context);
		}
	}

	private void showNotification(Context context) {
		BinaryIo.logDebug("TimeAlarm", "showNotification");
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mgr = (NotificationManager) context
				.getSystemService(ns);

		int icon = R.drawable.ic_s;
		CharSequence tickerText = context.getString(R.string.app_name);
		long when = System.currentTimeMillis();

		Notification n = new Notification(icon, tickerText, when);

		// The ongoing flag keeps the reminder in the shade until it is cancelled by id, as
		// MainActivity does at startup.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.defaults = Notification.DEFAULT_SOUND;

		// Define the Notification's expanded message and Intent:
		CharSequence contentTitle = context.getString(R.string.tixing);
		CharSequence contentText = context.getString(R.string.jianchi);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		// Pass the Notification to the NotificationManager:
		final int SIMPLE_NOTFICATION_ID = 0;
		mgr.notify(SIMPLE_NOTFICATION_ID, n);
	}

	/**
	 * Scans up to 1000 running tasks for a base activity with the exact class name. A
	 * SecurityException leaves the result false, so the reminder is still shown.
	 */
	public static boolean isAppRunning(Context context, String className) {
		boolean isAppRunning = false;

		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1000);
			for (ActivityManager.RunningTaskInfo taskInfo : list) {
				if (taskInfo.baseActivity.getClassName().compareTo(className) == 0) {
					isAppRunning = true;
					break;
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return isAppRunning;
	}

}
