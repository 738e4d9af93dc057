package app.webbridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

class CancelAlarmRunnable implements Runnable {
    private final String group;
    private final String item;
    final MainActivity.QisiJavaScriptInterface jsInterface;
    
    CancelAlarmRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String group, String item) {
        this.jsInterface = jsInterface;
    	this.group = group;
        this.item = item;
    }

    public void run() {
        int requestCode = Integer.parseInt("1" + this.group + this.item);
        Intent intent = new Intent(this.jsInterface.activity, TimeAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.jsInterface.activity, requestCode, intent, 0);
        AlarmManager am = (AlarmManager)this.jsInterface.activity.getSystemService("alarm");
        am.cancel(pendingIntent);
    }
}
