/*
 * Shows the activity's shared progress dialog with the given title and message, creating it on
 * first use.
 */
package app.webbridge;

import android.app.ProgressDialog;

class ShowProgressRunnable implements Runnable {
    private final String title;
    private final String message;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    ShowProgressRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String title, String message) {
        this.jsInterface = jsInterface;
    	this.title = title;
        this.message = message;
    }

    public void run() {
        // The dialog is created once and reused after that; HideProgressRunnable only hides it.
        if(this.jsInterface.activity.progressDialog == null) {
            this.jsInterface.activity.progressDialog = new ProgressDialog(this.jsInterface.activity);
        }

        this.jsInterface.activity.progressDialog.setTitle(this.title);
        this.jsInterface.activity.progressDialog.setMessage(this.message);
        // An indeterminate spinner, because no progress value is ever set.
        this.jsInterface.activity.progressDialog.setIndeterminate(true);
        // The user can dismiss it with the back key.
        this.jsInterface.activity.progressDialog.setCancelable(true);
        this.jsInterface.activity.progressDialog.show();
    }
}
