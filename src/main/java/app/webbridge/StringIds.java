/*
 * Integer ids for string resources, one constant per name. Names such as ok, cancel, tip, update,
 * update_qisi, not_connect, no_sdcard, tixing and jianchi match the R.string names that
 * MainActivity and TimeAlarm read. Values are not assigned in name order; app_name holds the
 * lowest. Each value appears once, so no two names share an id. The class holds only constants,
 * with no behavior.
 */
package app.webbridge;

public final class StringIds {

	// Java data - string/Ensure.
	public static final int Ensure = 0x7f040016;

	// Java data - string/about.
	public static final int about = 0x7f04000c;

	// Java data - string/app_name.
	public static final int app_name = 0x7f040000;

	// Java data - string/cancel.
	public static final int cancel = 0x7f040003;

	// Java data - string/check_sign_failed.
	public static final int check_sign_failed = 0x7f040019;

	// Java data - string/confirm_install.
	public static final int confirm_install = 0x7f040018;

	// Java data - string/confirm_install_hint.
	public static final int confirm_install_hint = 0x7f040017;

	// Java data - string/cur_version.
	public static final int cur_version = 0x7f04000f;

	// Java data - string/duihuan.
	public static final int duihuan = 0x7f040009;

	// Java data - string/ensure_quit.
	public static final int ensure_quit = 0x7f040001;

	// Java data - string/huode.
	public static final int huode = 0x7f040007;

	// Java data - string/jianchi.
	public static final int jianchi = 0x7f040006;

	// Java data - string/jifen.
	public static final int jifen = 0x7f040008;

	// Java data - string/night.
	public static final int night = 0x7f04000e;

	// Java data - string/no_sdcard.
	public static final int no_sdcard = 0x7f040012;

	// Java data - string/not_connect.
	public static final int not_connect = 0x7f040013;

	// Java data - string/ok.
	public static final int ok = 0x7f040002;

	// Java data - string/option.
	public static final int option = 0x7f04000d;

	// Java data - string/quit.
	public static final int quit = 0x7f04000b;

	// Java data - string/remote_call_failed.
	public static final int remote_call_failed = 0x7f040015;

	// Java data - string/test_ver.
	public static final int test_ver = 0x7f040014;

	// Java data - string/tip.
	public static final int tip = 0x7f040004;

	// Java data - string/tixing.
	public static final int tixing = 0x7f040005;

	// Java data - string/update.
	public static final int update = 0x7f040010;

	// Java data - string/update_qisi.
	public static final int update_qisi = 0x7f040011;

	// Java data - string/yijifen.
	public static final int yijifen = 0x7f04000a;
}
