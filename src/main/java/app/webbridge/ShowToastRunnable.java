/*
 * Shows a short toast with the given text, using the activity as context; it has to run on the UI
 * thread.
 */
package app.webbridge;

import android.widget.Toast;

class ShowToastRunnable implements Runnable {
    private final String message;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    ShowToastRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String message) {
        this.jsInterface = jsInterface;
        this.message = message;
    }

    public void run() {
        Toast.makeText(this.jsInterface.activity, this.message, Toast.LENGTH_SHORT).show();
    }
}
