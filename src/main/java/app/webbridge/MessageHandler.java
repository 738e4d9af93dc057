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
            case 100:
                this.activity.requestIndex();
                break;
            case 201:
                this.activity.checkApkUpdate();
                break;
            case 301:
                this.activity.loadMainPage();
        }
        super.handleMessage(msg);
    }
}
