/*
 * Button handler that dismisses the dialog first and then finishes the owning activity.
 */
package app.webbridge;

import android.content.DialogInterface;

class ExitAfterDismissListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitAfterDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.activity.finish();
    }
}
