// Stand-in for the payment SDK's service check (billing service stand-in, not the real SDK):
// the stand-in billing service is always there.
package payment.client;

import android.app.Activity;

public class ServiceChecker {

	public ServiceChecker(Activity activity) {
	}

	public boolean checkService() {
		return true;
	}
}
