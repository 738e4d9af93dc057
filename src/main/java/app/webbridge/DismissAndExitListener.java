/*
 * Button handler that closes its dialog and then finishes the activity, so pressing it leaves this
 * screen.
 */
package app.webbridge;

import android.content.DialogInterface;

class DismissAndExitListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissAndExitListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.finish();
    }
}
