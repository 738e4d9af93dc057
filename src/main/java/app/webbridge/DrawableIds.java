/*
 * Integer ids for drawable resources, one constant per name; ic_s matches the R.drawable name
 * TimeAlarm uses for its notification icon.
 */
package app.webbridge;

public final class DrawableIds {

	// Java data - drawable/ic_s.
	public static final int ic_s = 0x7f020000;

	// Java data - drawable/icon.
	public static final int icon = 0x7f020001;

	// Java data - drawable/info.
	public static final int info = 0x7f020002;

	// Java data - drawable/infoicon.
	public static final int infoicon = 0x7f020003;
}
