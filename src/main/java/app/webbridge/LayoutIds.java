/*
 * Holds the id for the main layout, the same name MainActivity passes to setContentView.
 */
package app.webbridge;

public final class LayoutIds {

	// Java data - layout/main.
	public static final int main = 0x7f030000;
}
