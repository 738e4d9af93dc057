/*
 * Dismisses the dialog and starts an ACTION_VIEW intent for the activity's apkPath with the
 * package-archive type, so the system picks the app that opens it. apkPath is read at click time,
 * so it must hold the downloaded file's path by then.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

// 更新对话框的确定：打开已下载的 APK 进行安装
class UpdateConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    UpdateConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(this.activity.apkPath)),
                "application/vnd.android.package-archive");
        this.activity.startActivity(intent);
    }
}
