/*
 * Silences page alerts: each JavaScript alert is confirmed at once with no dialog shown, and
 * returning true tells WebView that the alert was handled.
 */
package app.webbridge;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class AlertSuppressChromeClient extends WebChromeClient {
    final MainActivity activity;

    AlertSuppressChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.confirm();
        return true;
    }
}
