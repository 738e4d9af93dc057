/*
 * Schedules a daily alarm on the activity for the page's hour and minute, which arrive as text.
 * Both strings must parse as integers, or run throws NumberFormatException.
 */
package app.webbridge;

class AppendAlarmRunnable implements Runnable {
    private final String hour;
    private final String minute;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    AppendAlarmRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String hour, String minute) {
        this.jsInterface = jsInterface;
    	this.hour = hour;
        this.minute = minute;
    }

    public void run() {
        // The "1" prefix keeps leading zeros in the code. Hour "7" and minute "30" give 1730,
        // while "07" and "30" give 10730.
        int requestCode = Integer.parseInt("1" + this.hour + this.minute);
        this.jsInterface.activity.scheduleDailyAlarm(Integer.parseInt(this.hour), Integer.parseInt(this.minute), requestCode);
    }
}
