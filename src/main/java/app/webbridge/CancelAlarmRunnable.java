/*
 * Cancels a TimeAlarm broadcast alarm identified by an hour and minute pair that arrives as
 * strings.
 */
package app.webbridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class CancelAlarmRunnable implements Runnable {
    private final String hour;
    private final String minute;
    final MainActivity.QisiJavaScriptInterface jsInterface;
    
    CancelAlarmRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String hour, String minute) {
        this.jsInterface = jsInterface;
    	this.hour = hour;
        this.minute = minute;
    }

    public void run() {
        // The leading "1" keeps leading zeros, so hour "07" and minute "05" give 10705.
        // AlarmManager only cancels a pending intent with the same request code and an equal
        // intent. Non-numeric input throws NumberFormatException.
        int requestCode = Integer.parseInt("1" + this.hour + this.minute);
        Intent intent = new Intent(this.jsInterface.activity, TimeAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.jsInterface.activity, requestCode, intent, 0);
        AlarmManager am = (AlarmManager)this.jsInterface.activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }
}
