/*
 * Acts on the activity's message codes on the handler's thread: checking for an update, checking
 * the APK, or loading the main page. Any other code gets only the default Handler processing.
 */
package app.webbridge;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
    final MainActivity activity;

    MessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        switch(msg.what) {
            case MainActivity.REQ_CHECK_UPDATE:
                this.activity.requestIndex();
                break;
            case MainActivity.REQ_DOWNLOAD_APK:
                this.activity.checkApkUpdate();
                break;
            case MainActivity.MSG_LOAD_PAGE:
                this.activity.loadMainPage();
        }
        super.handleMessage(msg);
    }
}
