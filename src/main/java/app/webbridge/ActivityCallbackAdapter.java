/*
 * Passes download progress on to the activity: three-number updates go to handleStatus, and
 * updates that carry a data buffer go to onNotify.
 */
package app.webbridge;

class ActivityCallbackAdapter implements ProgressListener {
    final MainActivity activity;

    ActivityCallbackAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void onProgress(int resultCode, int status, int total) {
        this.activity.handleStatus(resultCode, status, total);
    }

    public void onProgress(int resultCode, int status, int length, byte[] data) {
        this.activity.onNotify(resultCode, status, length, data);
    }
}
