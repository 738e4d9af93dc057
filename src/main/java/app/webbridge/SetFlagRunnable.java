package app.webbridge;

class SetFlagRunnable implements Runnable {
    private final boolean enabled;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    SetFlagRunnable(MainActivity.QisiJavaScriptInterface jsInterface, boolean enabled) {
        this.jsInterface = jsInterface;
        this.enabled = enabled;
    }

    public void run() {
        this.jsInterface.activity.saveAndExit(this.enabled);
    }
}
