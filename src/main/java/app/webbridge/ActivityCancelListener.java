/*
 * Pressing a dialog's cancel is handled as a back-key press on the stored activity.
 */
package app.webbridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

// Dialog取消事件监听，用于模拟Activity中按下返回键事件的监听
public class ActivityCancelListener implements DialogInterface.OnCancelListener {

	// 保存上下文Activity
	Activity activity;

	public ActivityCancelListener(Activity activity) {
		this.activity = activity;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
			// The activity receives a null KeyEvent here, so only the key code identifies the back
			// key.
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	
}
