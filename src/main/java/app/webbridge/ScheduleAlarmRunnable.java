/*
 * Sets a one-shot TimeAlarm broadcast that fires a number of minutes from now, counted on the
 * elapsed-realtime clock, and wakes the device.
 */
package app.webbridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

class ScheduleAlarmRunnable implements Runnable {
    private final String delay;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    ScheduleAlarmRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String delay) {
        this.jsInterface = jsInterface;
    	this.delay = delay;
    }

    public void run() {
        // The minute count is also the request code, so scheduling "5" again reuses the same
        // pending intent and replaces that alarm. "5" fires 300000 ms from now. Products above
        // 35791 minutes overflow int.
        int minutes = Integer.parseInt(this.delay);
        Intent intent = new Intent(this.jsInterface.activity, TimeAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.jsInterface.activity, minutes, intent, 0);
        AlarmManager am = (AlarmManager)this.jsInterface.activity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60 * 1000, pendingIntent);
    }
}
