// Stand-in for the payment SDK's order request builder (billing service stand-in, not the real SDK).
package payment.client;

public class RequestBuilder {

	public String build(String commodityId, String appId, String callbackData) {
		return "commodity_id=\"" + commodityId + "\"&app_id=\"" + appId
				+ "\"&callback_data=\"" + callbackData + "\"";
	}
}
