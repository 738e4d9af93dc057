/*
 * Defers a call of the activity's saveAndExit, with the page's exit flag, until a thread runs this
 * runnable.
 */
package app.webbridge;

class QuitAppRunnable implements Runnable {
    private final boolean exit;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    QuitAppRunnable(MainActivity.QisiJavaScriptInterface jsInterface, boolean exit) {
        this.jsInterface = jsInterface;
        this.exit = exit;
    }

    public void run() {
        this.jsInterface.activity.saveAndExit(this.exit);
    }
}
