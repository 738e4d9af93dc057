/*
 * Holds the id for the wv view, the name MainActivity looks up for its WebView.
 */
package app.webbridge;

public final class WidgetIds {

	// Java resource - widget/wv (id).
	public static final int wv = 0x7f050000;
}
