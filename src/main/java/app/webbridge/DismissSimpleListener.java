/*
 * Dialog button listener whose only effect is dismissing the dialog that was clicked.
 */
package app.webbridge;

import android.content.DialogInterface;

class DismissSimpleListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissSimpleListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
