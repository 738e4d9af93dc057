package app.webbridge;

class DoPayRunnable implements Runnable {
    private final String firstArg;
    private final String secondArg;
    private final String thirdArg;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    DoPayRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String firstArg, String secondArg, String thirdArg) {
        this.jsInterface = jsInterface;
    	this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    public void run() {
        this.jsInterface.activity.startPayment(this.firstArg, this.secondArg, this.thirdArg);
    }
}
