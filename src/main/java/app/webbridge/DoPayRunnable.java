/*
 * Holds the page's commodity id, app id and callback data. When run, it passes them unchanged to
 * the activity's startPayment, on whichever thread runs it.
 */
package app.webbridge;

class DoPayRunnable implements Runnable {
    private final String commodityId;
    private final String appId;
    private final String callbackData;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    DoPayRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String commodityId, String appId, String callbackData) {
        this.jsInterface = jsInterface;
    	this.commodityId = commodityId;
        this.appId = appId;
        this.callbackData = callbackData;
    }

    public void run() {
        this.jsInterface.activity.startPayment(this.commodityId, this.appId, this.callbackData);
    }
}
