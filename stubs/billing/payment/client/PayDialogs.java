// Stand-in for the payment SDK's dialog helpers (billing service stand-in, not the real SDK).
package payment.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import app.webbridge.ActivityCancelListener;

public class PayDialogs {

	public static void show(Activity activity, String title, String message, int iconRes) {
		new AlertDialog.Builder(activity).setIcon(iconRes).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		if (cancelable)
			dialog.setOnCancelListener(new ActivityCancelListener((Activity) context));
		dialog.show();
		return dialog;
	}

	public static void log(String tag, String text) {
		Log.i(tag, text);
	}
}
