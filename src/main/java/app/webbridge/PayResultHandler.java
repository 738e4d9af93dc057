/*
 * Handles payment results that arrive as message 1 with a result string in obj. It dismisses the
 * payment dialog, checks the signature, shows the outcome, and reports 1 or -1 to the page through
 * QisiOnPayStatus.
 */
package app.webbridge;

import android.os.Handler;
import android.os.Message;
import payment.client.PayDialogs;
import payment.client.PayResultParser;
import util.BinaryIo;

class PayResultHandler extends Handler {
    final MainActivity activity;

    PayResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        String resultInfo = null;
        try {
            resultInfo = (String)msg.obj;
            BinaryIo.logWarn("pay", resultInfo);
            switch(msg.what) {
                case 1:
                    this.activity.dismissPaymentDialog();
                    PayDialogs.log("pay", resultInfo);

                    try {
                        // For "resultStatus={9000};memo={...}" the substring starts 14 characters
                        // after the marker and stops at "};memo=", which gives "9000". If a marker
                        // is missing, the index is -1 and substring throws, so the raw text is
                        // shown.
                        int index = resultInfo.indexOf("resultStatus=");
                        int indexEnd = resultInfo.indexOf("};memo=");
                        String resultStatus = resultInfo.substring("resultStatus={".length() + index, indexEnd);
                        PayResultParser resultParser = new PayResultParser(resultInfo);
                        int status = resultParser.signStatus();
                        // A signature status of 1 shows the failure message and sends no callback
                        // to the page.
                        if(status == 1) {
                            PayDialogs.show(this.activity, "提示", this.activity.getResources().getString(R.string.check_sign_failed), android.R.drawable.ic_dialog_alert);
                        } else if(resultStatus.equals("9000")) {
                            // Only "9000" counts as success; every other code reports -1.
                            PayDialogs.show(this.activity, "提示", "支付成功。交易状态码：" + resultStatus, R.drawable.infoicon);
                            this.activity.webView.loadUrl("javascript:QisiOnPayStatus(1);");
                        } else {
                            PayDialogs.show(this.activity, "提示", "支付失败。交易状态码:" + resultStatus, R.drawable.infoicon);
                            this.activity.webView.loadUrl("javascript:QisiOnPayStatus(-1);");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        PayDialogs.show(this.activity, "提示", resultInfo, R.drawable.infoicon);
                    }
            }

            super.handleMessage(msg);
        } catch (Exception e) {
            // Catches the case where obj is not a String, along with any other failure outside the
            // inner parse.
            e.printStackTrace();
        }

    }
}
