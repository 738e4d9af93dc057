/*
 * Hides the shared progress dialog if one exists; hide keeps the object, so ShowProgressRunnable
 * can show it again.
 */
package app.webbridge;

class HideProgressRunnable implements Runnable {
    final MainActivity.QisiJavaScriptInterface jsInterface;

    HideProgressRunnable(MainActivity.QisiJavaScriptInterface jsInterface) {
    	this.jsInterface = jsInterface;
    }

    public void run() {
        if(this.jsInterface.activity.progressDialog != null) {
            this.jsInterface.activity.progressDialog.hide();
        }

    }
}
