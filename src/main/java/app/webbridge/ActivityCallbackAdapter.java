package app.webbridge;

class ActivityCallbackAdapter implements ProgressListener {
    final MainActivity activity;

    ActivityCallbackAdapter(MainActivity activity) {
        this.activity = activity;
    }

    public void onProgress(int state, int phase, int progress) {
        this.activity.handleStatus(state, phase, progress);
    }

    public void onProgress(int state, int phase, int progress, byte[] data) {
        this.activity.onNotify(state, phase, progress, data);
    }
}
