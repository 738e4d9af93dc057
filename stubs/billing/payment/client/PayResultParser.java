// Stand-in for the payment SDK's result parser (billing service stand-in, not the real SDK):
// the result's sign is the MD5 of what precedes it, no keys.
package payment.client;

import java.security.MessageDigest;

public class PayResultParser {

	private final String result;

	public PayResultParser(String resultInfo) {
		int start = resultInfo.indexOf("result={");
		int end = resultInfo.lastIndexOf('}');
		result = start < 0 || end < start ? "" : resultInfo.substring(start + 8, end);
	}

	// 0 when the sign matches, 1 when the check fails
	public int signStatus() {
		int at = result.lastIndexOf("&sign=\"");
		if (at < 0 || !result.endsWith("\""))
			return 1;
		String sign = result.substring(at + 7, result.length() - 1);
		return sign.equals(signOf(result.substring(0, at))) ? 0 : 1;
	}

	static String signOf(String content) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8")))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
