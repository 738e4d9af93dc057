/*
 * Click handler that closes the dialog it belongs to and does nothing else.
 */
package app.webbridge;

import android.content.DialogInterface;

class DismissPlainListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissPlainListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
