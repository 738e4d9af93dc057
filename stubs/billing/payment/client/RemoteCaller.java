// Stand-in for the payment SDK's call to the billing service (not the real SDK, no network).
// It answers unpaid; only a test's own call to answerNext makes the next answer another one.
package payment.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class RemoteCaller {

	static final String UNPAID = "4000";

	private static String nextStatus = null;
	private static boolean nextSigned = true;

	// for tests: the next call answers with this status, signed or not
	public static void answerNext(String resultStatus, boolean signed) {
		nextStatus = resultStatus;
		nextSigned = signed;
	}

	public boolean call(String request, Handler handler, int what, Activity activity) {
		String status = nextStatus == null ? UNPAID : nextStatus;
		String sign = PayResultParser.signOf(request);
		if (!nextSigned)
			sign = "0" + sign.substring(1);
		nextStatus = null;
		nextSigned = true;

		Message msg = handler.obtainMessage(what);
		msg.obj = "resultStatus={" + status + "};memo={" + (status.equals("9000") ? "paid" : "unpaid")
				+ "};result={" + request + "&sign=\"" + sign + "\"}";
		handler.sendMessage(msg);
		return true;
	}
}
