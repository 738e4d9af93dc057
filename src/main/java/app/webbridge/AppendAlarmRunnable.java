package app.webbridge;

class AppendAlarmRunnable implements Runnable {
    private final String group;
    private final String item;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    AppendAlarmRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String group, String item) {
        this.jsInterface = jsInterface;
    	this.group = group;
        this.item = item;
    }

    public void run() {
        int msg = Integer.parseInt("1" + this.group + this.item);
        int stateGroup = Integer.parseInt(this.group);
        int stateItem = Integer.parseInt(this.item);
        this.jsInterface.activity.scheduleDailyAlarm(stateGroup, stateItem, msg);
    }
}
