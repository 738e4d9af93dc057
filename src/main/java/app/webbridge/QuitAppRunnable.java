package app.webbridge;

class QuitAppRunnable implements Runnable {
    private final boolean enabled;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    QuitAppRunnable(MainActivity.QisiJavaScriptInterface jsInterface, boolean enabled) {
        this.jsInterface = jsInterface;
        this.enabled = enabled;
    }

    public void run() {
        this.jsInterface.activity.saveAndExit(this.enabled);
    }
}
