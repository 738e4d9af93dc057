/*
 * Button handler that just dismisses its dialog and leaves the activity open and running.
 */
package app.webbridge;

import android.content.DialogInterface;

class DismissOnlyListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissOnlyListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
