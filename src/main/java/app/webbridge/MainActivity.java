/*
 * Runs a WebView-based app that logs in to a remote server, decides whether to fetch a newer APK
 * or refreshed script files, and then loads a local HTML page that talks back through a JavaScript
 * bridge. Control runs from onCreate to login, then through the downloader callbacks handleStatus
 * and onNotify into processUpdateInfo, which posts MSG_LOAD_PAGE, REQ_CHECK_UPDATE or
 * REQ_DOWNLOAD_APK messages to handler. globalVars holds server-supplied values saved to
 * GLOBAL_VARS_FILE, while localVars holds style and volume saved to LOCAL_VARS_FILE on exit. Daily
 * reminders come from timer.txt and are registered with AlarmManager.
 */
package app.webbridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import util.BinaryIo;
import util.ZipExtractor;
import payment.client.PayDialogs;
import payment.client.RemoteCaller;
import payment.client.RequestBuilder;
import payment.client.ServiceChecker;

public class MainActivity extends Activity {

	/**
	 * Offsets from Menu.FIRST keep the four ids distinct; onOptionsItemSelected switches on these
	 * same values.
	 */
	private static final int MENU_QUIT = Menu.FIRST + 1;
	private static final int MENU_ABOUT = Menu.FIRST + 2;
	private static final int MENU_NIGHT = Menu.FIRST + 3;
	private static final int MENU_OPTION = Menu.FIRST + 4;

	/**
	 * Compared as a string with the server's "version" in processUpdateInfo; for equal-length
	 * digit strings, lexical order matches numeric order. For example, "20121001" sorts after
	 * "20120914", which counts as newer.
	 */
	final static String APP_VERSION = "20120914";
	/**
	 * SDCARD_DIR is the base that isInsideDir checks APK names against; the two vars files live
	 * under it.
	 */
	final static String SDCARD_DIR = "/sdcard/QisiBDC/";
	final static String TIMER_FILE = "timer.txt";
	final static String GLOBAL_VARS_FILE = "/sdcard/QisiBDC/global_vars";
	final static String LOCAL_VARS_FILE = "/sdcard/QisiBDC/local_vars";

	/**
	 * Request codes sent to the downloader come back as resultCode; REQ_CHECK_UPDATE and
	 * REQ_DOWNLOAD_APK are also reused as handler message codes.
	 */
	final static int REQ_LOGIN = 10;
	final static int REQ_CHECK_UPDATE = 100;
	final static int REQ_DOWNLOAD_SCRIPT = 101;
	final static int REQ_EXTRA = 102;
	final static int REQ_DOWNLOAD_APK = 201;
	final static int MSG_LOAD_PAGE = 301;

	/**
	 * When true, processUpdateInfo always asks for a script check and onCreate shows a
	 * test-version toast.
	 */
	boolean testMode = false;

	MediaPlayer player = null;
	/**
	 * volume is always volumeStep / 5, with the step clamped to 0..5, so the default step 3 gives
	 * 0.6.
	 */
	float volume = 0.6f;
	private int volumeStep = 3;
	/**
	 * A value of 0 means no connection; otherwise it is the active network type + 1, and it is
	 * compared with the server's RmtFlag and ApkFlag.
	 */
	private int networkType = 0;
	/**
	 * Both are set by page script through SetBackStep and HandleBack and read by onKeyDown.
	 */
	int backStep = 0;
	int backCount = 0;
	String apkPath = null;

	/**
	 * A single downloader serves every request; its listener is set in onCreate before login
	 * submits anything.
	 */
	private FileDownloader downloader = new FileDownloader();
	private JSONObject globalVars = new JSONObject();
	private JSONObject localVars = new JSONObject();

	ProgressDialog progressDialog = null;
	private ProgressDialog paymentDialog = null;
	WebView webView;
	public Handler handler = new MessageHandler(this);

	/**
	 * Alarms repeat daily from today's hour:minute, or from tomorrow if that minute has already
	 * been reached. For example, calling at 14:30 for 09:00 gives a first alarm at 09:00 tomorrow.
	 * Reusing an id returns the same PendingIntent, so AlarmManager replaces that alarm instead of
	 * adding a second one.
	 */
	final void scheduleDailyAlarm(int hour, int minute, int id) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Date today = new Date();
		int hourNow = today.getHours();
		int minNow = today.getMinutes();
		if (hourNow > hour || (hourNow == hour && minNow >= minute))
			calendar.add(Calendar.DAY_OF_YEAR, +1);
		Intent intent = new Intent(this, TimeAlarm.class);
		PendingIntent sender = PendingIntent.getBroadcast(MainActivity.this,
				id, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, sender);
	}

	/**
	 * Flips between back.css and blue.css. The default "blue.css" means the first toggle selects
	 * back.css. The chosen file is copied over style.css before reload so the reloaded page picks
	 * it up. The new choice reaches disk only when saveAndExit writes localVars.
	 */
	protected void toggleStyle() {
		String style;
		if (localVars.optString("style", "blue.css").compareTo("back.css") == 0)
			style = "blue.css";
		else
			style = "back.css";
		String dir = getFilesDir() + "/";
		String dst = dir + "style.css";
		String src = dir + style;
		BinaryIo.copyFile(src, dst);

		webView.reload();
		try {
			localVars.put("style", style);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The step is clamped before use; for example, step 5 with delta +1 stays 5 and volume 1.0.
	 * The page receives both the clamped step and the raw delta.
	 */
	protected void changeVolume(int delta) {
		volumeStep += delta;
		if (volumeStep > 5)
			volumeStep = 5;
		else if (volumeStep < 0)
			volumeStep = 0;
		volume = volumeStep / 5.0f;
		webView.loadUrl("javascript:QisiSetVolume(" + volumeStep + "," + delta
				+ ");");
		try {
			localVars.put("volume", volumeStep);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For login and index requests, every reported status triggers a main-page load. Script
	 * downloads load the page only at TASK_END, after the list queued in onNotify is finished.
	 */
	public void handleStatus(int resultCode, int status, int total) {
		switch (resultCode) {
		case REQ_LOGIN:
		case REQ_CHECK_UPDATE: {
			Message message = new Message();
			message.what = MSG_LOAD_PAGE;
			handler.sendMessage(message);
		}
			break;
		case REQ_DOWNLOAD_SCRIPT:
			switch (status) {
			case FileDownloader.TASK_END: {
				Message message = new Message();
				message.what = MSG_LOAD_PAGE;
				handler.sendMessage(message);
			}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	public void onNotify(int resultCode, int status, int length, byte[] data) {

		// only status 3 carries response data
		if (status != 3) {
			// Status 6 on a login or index request also falls back to loading the main page; every
			// other non-data status is ignored.
			if (status == 6) {
				switch (resultCode) {
				case REQ_LOGIN:
				case REQ_CHECK_UPDATE: {
					Message message = new Message();
					message.what = MSG_LOAD_PAGE;
					handler.sendMessage(message);
				}
					break;
				default:
					break;
				}
			}
			return;
		}

		switch (resultCode) {
		case REQ_LOGIN:
			if (data != null && length > 0) {
				// The whole array is decoded with the platform default charset.
				String s = new String(data);
				BinaryIo.logDebug("onNotify", s);
				processUpdateInfo(s);
			} else {
				Message message = new Message();
				message.what = MSG_LOAD_PAGE;
				handler.sendMessage(message);
			}
			break;
		case REQ_CHECK_UPDATE:
			if (data != null && length > 0) {
				String s = new String(data);
				BinaryIo.logDebug("onNotify", s);
				// The index response is a newline-separated list of names relative to the files
				// dir. Each name is kept only if it resolves inside that dir, so "js/a.js" is kept
				// and "../x" is dropped. The rest are fetched from API_BASE_V3 under
				// REQ_DOWNLOAD_SCRIPT.
				String[] entries = s.split("\n");
				String dir = getFilesDir() + "/";
				ArrayList<String> accepted = new ArrayList<String>();
				for (String entry : entries) {
					if (isInsideDir(dir, entry))
						accepted.add(entry);
				}
				String[] list = accepted.toArray(new String[accepted.size()]);
				downloader.startDownload(API_BASE_V3, dir, list,
						REQ_DOWNLOAD_SCRIPT);
			} else {
				Message message = new Message();
				message.what = MSG_LOAD_PAGE;
				handler.sendMessage(message);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Merges the login reply into globalVars and saves it even when parsing fails, then picks one
	 * next step. A newer version with an ApkFile posts REQ_DOWNLOAD_APK, and MSG_LOAD_PAGE is
	 * still posted afterwards. When the app is current, a leftover APK under SDCARD_DIR is
	 * deleted. Otherwise a script check is requested when RmtFlag > 10, when testMode is set, or
	 * when RmtFlag >= networkType and RemoteVersion sorts after LocalVersion. For example, on
	 * networkType 2 with RmtFlag 2, RemoteVersion "5" beats LocalVersion "4".
	 */
	protected void processUpdateInfo(String response) {
		int option = 0;

		parseLoginResponse(response, globalVars);
		writeJsonFile(GLOBAL_VARS_FILE, globalVars);

		String apkFile = globalVars.optString("ApkFile", null);
		String version = globalVars.optString("version", null);
		if (version != null && version.compareTo(APP_VERSION) > 0) {
			if (apkFile != null) {
				option = REQ_DOWNLOAD_APK;
				Message message = new Message();
				message.what = REQ_DOWNLOAD_APK;
				handler.sendMessage(message);
			}
		} else if (apkFile != null && isInsideDir(SDCARD_DIR, apkFile)) {
			apkFile = SDCARD_DIR + apkFile;
			File dst = new File(apkFile);
			if (dst.exists())
				dst.delete();
		}
		if (option == 0) {
			int rmtFlag = globalVars.optInt("RmtFlag", 0);
			if (rmtFlag > 10 || testMode) {
				option = REQ_DOWNLOAD_SCRIPT;
			} else if (rmtFlag >= networkType) {
				String remoteVersion = globalVars.optString("RemoteVersion",
						null);
				if (remoteVersion != null) {
					String localVersion = globalVars.optString("LocalVersion");
					if (localVersion != null) {
						if (remoteVersion.compareTo(localVersion) > 0)
							option = REQ_DOWNLOAD_SCRIPT;
					} else
						option = REQ_DOWNLOAD_SCRIPT;
				}
			}
		}

		if (option == REQ_DOWNLOAD_SCRIPT) {
			Message message = new Message();
			message.what = REQ_CHECK_UPDATE;
			handler.sendMessage(message);
		} else {
			Message message = new Message();
			message.what = MSG_LOAD_PAGE;
			handler.sendMessage(message);
		}
	}

	/**
	 * Returns silently if the service check fails. The progress dialog replaces any earlier one
	 * and is shown only when the remote call reports it was accepted; results go to
	 * paymentHandler. Any exception shows a toast instead.
	 */
	public void startPayment(String commodity_id, String app_id,
			String callback_data) {

		ServiceChecker checker = new ServiceChecker(this);
		boolean b = checker.checkService();
		if (b == false) {
			return;
		}

		try {
			RequestBuilder builder = new RequestBuilder();
			String request = builder.build(commodity_id, app_id, callback_data);
			RemoteCaller caller = new RemoteCaller();
			b = caller.call(request, paymentHandler, 1, this);
			if (b == true) {
				dismissPaymentDialog();
				paymentDialog = PayDialogs.showProgress(this, null, "正在支付", false, true);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Failure calling remote service",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends "&name=value" only when the key exists, for example "&uid=42"; callers start the
	 * query with "?clientId=" so that "&" is correct here.
	 */
	protected void appendParam(StringBuilder sb, String name, JSONObject vars) {
		if (vars.has(name)) {
			sb.append("&" + name + "=");
			String value = vars.optString(name, "");
			sb.append(value);
		}
	}

	/**
	 * Alarms and localVars are saved before either the quit prompt (exit false, from the back key)
	 * or finish (exit true, from the quit menu).
	 */
	public void saveAndExit(boolean exit) {
		scheduleTimers();
		writeJsonFile(LOCAL_VARS_FILE, localVars);
		if (!exit) {
			confirmQuit();
		} else
			MainActivity.this.finish();
	}

	/**
	 * Succeeds only if ret is 0, clientId is > 0 and a user object exists, for example
	 * {"ret":0,"clientId":7,"user":{...}}. clientId is stored before the user check, so a reply
	 * without user still updates vars. Every user key is copied over any existing key of the same
	 * name.
	 */
	protected boolean parseLoginResponse(String response, JSONObject vars) {

		try {
			JSONObject json = new JSONObject(response);
			int ret = json.optInt("ret", -1);
			if (ret != 0) {
				String text = json.optString("msg", "error");
				BinaryIo.logError("Response", text);
				return false;
			}
			int clientId = json.optInt("clientId", 0);
			if (clientId > 0) {
				vars.put("clientId", clientId);
			} else
				return false;

			JSONObject user = json.optJSONObject("user");
			if (user != null) {
				Iterator<String> keyIt = user.keys();
				while (keyIt.hasNext()) {
					String key = keyIt.next();
					vars.put(key, user.get(key));
				}
			} else
				return false;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The bundled main.zip is unpacked only when main.html is missing, so files already in the dir
	 * are not overwritten. Missing vars files leave both objects as they were.
	 */
	protected void initLocalData() {

		String dir = getFilesDir() + "/";

		File file = new File(dir + "main.html");
		if (!file.exists()) {
			try {
				ZipExtractor.unzip(getAssets().open("main.zip"), dir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		readJsonFile(GLOBAL_VARS_FILE, globalVars);
		readJsonFile(LOCAL_VARS_FILE, localVars);

	}

	/**
	 * A malformed string throws before any key is copied, leaving vars untouched. On success,
	 * top-level keys overwrite matching ones.
	 */
	protected boolean parseJsonInto(String json, JSONObject vars) {

		JSONObject obj;
		try {
			obj = new JSONObject(json);
			Iterator<String> keyIt = obj.keys();
			while (keyIt.hasNext()) {
				String key = keyIt.next();
				vars.put(key, obj.get(key));
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * APK names that resolve outside SDCARD_DIR are refused. A missing file is downloaded when
	 * ApkFlag > 2 or when ApkFlag equals networkType; for example, on networkType 1, ApkFlag 1
	 * downloads and ApkFlag 2 does not. An existing file opens the installer when ApkFlag > 2, and
	 * otherwise the user gets a confirm dialog. Returns true only when the installer was started.
	 */
	protected boolean checkApkUpdate() {
		int apkFlag = globalVars.optInt("ApkFlag", 0);
		String apkFile = globalVars.optString("ApkFile", "QisiBDC.apk");
		if (!isInsideDir(SDCARD_DIR, apkFile))
			return false;
		apkPath = SDCARD_DIR + apkFile;
		File dst = new File(apkPath);
		if (!dst.exists()) {
			if (BinaryIo.ensureParentDir(apkPath) && (apkFlag > 2 || apkFlag == networkType)) {
				downloader.submitFileTo(API_BASE_VX + apkFile, apkPath, null,
						REQ_DOWNLOAD_APK);
			}
		} else if (apkFlag > 2) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(dst),
					"application/vnd.android.package-archive");
			startActivity(intent);
			return true;
		} else {
			String message;
			String version = globalVars.optString("version", "");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			message = getString(R.string.update_qisi) + version;
			builder.setMessage(message);
			builder.setTitle(getString(R.string.update));
			builder.setPositiveButton(getString(R.string.ok),
					new UpdateConfirmListener(this));
			builder.setNegativeButton(getString(R.string.cancel),
					new DismissSimpleListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
		return false;

	}

	/**
	 * Lines are joined without separators. Content of 2 characters or fewer, such as "{}", is
	 * skipped and returns false.
	 */
	protected boolean readJsonFile(String fileName, JSONObject vars) {

		try {
			File file = new File(fileName);
			if (file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				InputStreamReader inputReader = new InputStreamReader(
						inputStream);
				BufferedReader reader = new BufferedReader(inputReader);
				StringBuilder sb = new StringBuilder();
				String line = reader.readLine();
				while (line != null) {
					sb.append(line);
					line = reader.readLine();
				}
				reader.close();
				inputReader.close();
				inputStream.close();

				if (sb.length() > 2)
					return parseJsonInto(sb.toString(), vars);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Asks the index script for the file list using clientId, uid and LocalVersion; the reply
	 * arrives in onNotify as REQ_CHECK_UPDATE.
	 */
	protected void requestIndex() {
		StringBuilder sb = new StringBuilder();
		sb.append(INDEX_URL);

		int clientId = globalVars.optInt("clientId", 0);
		sb.append("?clientId=");
		sb.append(clientId);
		appendParam(sb, "uid", globalVars);
		appendParam(sb, "LocalVersion", globalVars);
		downloader.submitPath(sb.toString(), REQ_CHECK_UPDATE);
	}

	/**
	 * The parent dir is created first. The file is overwritten with the default-charset bytes of
	 * vars, and try-with-resources closes both streams.
	 */
	protected boolean writeJsonFile(String fileName, JSONObject vars) {
		try {
			if (BinaryIo.ensureParentDir(fileName)) {
				File file = new File(fileName);
				try (FileOutputStream fos = new FileOutputStream(file);
						BufferedOutputStream bos = new BufferedOutputStream(fos)) {
					bos.write(vars.toString().getBytes());
					bos.flush();
				}
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Stored vars are loaded first so clientId and uid from earlier runs go into the query; a
	 * first run sends clientId=0. The qudao value comes from manifest metadata and falls back to
	 * "qisi".
	 */
	public void login() {
		initLocalData();

		StringBuilder sb = new StringBuilder();
		sb.append(LOGIN_URL);

		int clientId = globalVars.optInt("clientId", 0);
		sb.append("?clientId=");
		sb.append(clientId);
		appendParam(sb, "uid", globalVars);
		appendParam(sb, "net_name", globalVars);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		sb.append("&deviceId=");
		sb.append(deviceId);
		String qudao = getMetaString(this, "Qudao");
		if (qudao == null) {
			qudao = "qisi";
		}
		sb.append("&qudao=" + qudao);
		sb.append("&version=");
		sb.append(APP_VERSION);

		appendParam(sb, "course", globalVars);
		appendParam(sb, "viewed", globalVars);
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			// With no active network, getActiveNetworkInfo returns null and the call throws. The
			// catch then sets networkType to 0, and the finally block shows the offline toast and
			// loads the local page. Adding 1 keeps 0 free to mean offline, since mobile is type 0.
			if (nInfo.isConnected()) {
				networkType = nInfo.getType() + 1;
				downloader.submitPath(sb.toString(), REQ_LOGIN);
			}
		} catch (Exception e) {
			BinaryIo.logError("UserLogin", "error: " + e.getMessage());
			networkType = 0;
		} finally {
			if (networkType == 0) {
				Toast.makeText(this, getString(R.string.not_connect),
						Toast.LENGTH_SHORT).show();
				loadMainPage();
			}
		}
	}

	/**
	 * External storage must be mounted, because the working dirs and vars files live there. The
	 * saved volume is restored before the page loads. Otherwise only a dialog is shown.
	 */
	public void loadMainPage() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {

			BinaryIo.ensureDir("/sdcard/QisiBDC/course/");
			BinaryIo.ensureDir("/sdcard/QisiBDC/cache/");
			BinaryIo.ensureDir("/sdcard/QisiBDC/cache/rt/");
			BinaryIo.ensureDir("/sdcard/QisiBDC/cache/vf/");

			volumeStep = localVars.optInt("volume", 3);
			volume = volumeStep / 5.0f;
			webView.loadUrl("content://qisi.cc.local/main.html");
		} else {
			String message;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			message = getString(R.string.no_sdcard);
			builder.setMessage(message);
			builder.setTitle(getString(R.string.tip));
			builder.setPositiveButton(getString(R.string.ok),
					new DismissAndExitListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	protected void confirmQuit() {
		String message;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		message = getString(R.string.ensure_quit);
		builder.setMessage(message);
		builder.setTitle(getString(R.string.tip));
		builder.setPositiveButton(getString(R.string.ok),
				new ExitAfterDismissListener(this));
		builder.setNegativeButton(getString(R.string.cancel),
				new DismissPlainListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Each line holds entries such as "7:30|21:00". An entry's alarm id is "1" + hour + minute, so
	 * "7:30" gives 1730 and "07:30" gives 10730. Entries without exactly one colon are skipped.
	 */
	public void scheduleTimers() {
		try {
			File file = new File(getFilesDir(), TIMER_FILE);
			if (file.exists()) {
				FileInputStream inputStream = new FileInputStream(file);
				InputStreamReader inputReader = new InputStreamReader(
						inputStream);
				BufferedReader reader = new BufferedReader(inputReader);

				String line = reader.readLine();
				while (line != null) {
					String[] list = line.split("\\|");
					for (int i = 0; i < list.length; i++) {
						String[] parts = list[i].split(":");
						if (parts.length == 2) {
							scheduleDailyAlarm(Integer.parseInt(parts[0]),
									Integer.parseInt(parts[1]),
									Integer.parseInt("1" + parts[0] + parts[1]));
						}
					}
					line = reader.readLine();
				}
				reader.close();
				inputReader.close();
				inputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the field after dismiss makes repeated calls do nothing.
	 */
	void dismissPaymentDialog() {
		try {
			if (paymentDialog != null) {
				paymentDialog.dismiss();
				paymentDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 is the id TimeAlarm posts its reminder under, so opening the app clears that
		// reminder.
		mgr.cancel(0);

		webView = findViewById(R.id.wv);
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSupportZoom(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// The bridge is registered before any page loads, so local pages can call it as qisi.
		webView.addJavascriptInterface(new QisiJavaScriptInterface(), "qisi");
		webView.setWebChromeClient(new AlertSuppressChromeClient(this));

		webView.loadUrl("file:///android_asset/Loading.html");
		webView.clearHistory();

		// Set before login so the login reply reaches handleStatus and onNotify.
		downloader.setListener(new ActivityCallbackAdapter(this));

		if (testMode) {
			Toast.makeText(this, getString(R.string.test_ver),
					Toast.LENGTH_SHORT).show();
		}
		login();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_OPTION, 1, R.string.option);
		menu.add(0, MENU_NIGHT, 2, R.string.night);
		menu.add(0, MENU_ABOUT, 3, R.string.about);
		menu.add(0, MENU_QUIT, 4, R.string.quit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Back presses go first to the page while backCount > 0, one per press. Otherwise the WebView
	 * navigates only if two steps back exist, else the app saves and prompts to quit. A negative
	 * backStep is walked toward 0 until one more step would fail. For example, -5 with three
	 * entries behind ends at -2, always leaving one entry. Volume keys are consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (backCount > 0) {
				--backCount;
				webView.loadUrl("javascript:QisiOnBack();");
			} else if (webView.canGoBackOrForward(-2)) {
				if (backStep < 0) {
					while (!webView.canGoBackOrForward(backStep - 1))
						backStep++;
					webView.goBackOrForward(backStep);
				} else {
					webView.goBack();
				}
				backStep = 0;
			} else
				saveAndExit(false);
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			changeVolume(1);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			changeVolume(-1);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ABOUT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getString(R.string.cur_version) + APP_VERSION;
			builder.setMessage(message);
			builder.setTitle(getString(R.string.app_name));
			builder.setPositiveButton(getString(R.string.ok),
					new DismissOnlyListener(this));
			AlertDialog alert = builder.create();
			alert.show();
		}
			break;
		case MENU_NIGHT:
			toggleStyle();
			break;
		case MENU_QUIT:
			saveAndExit(true);
			break;
		case MENU_OPTION:
			webView.loadUrl("javascript:QisiOnOption();");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Methods are called from page script. SetBackStep and HandleBack change activity fields
	 * directly, while the other calls post runnables to handler or, for audio, start their own
	 * thread.
	 */
	final class QisiJavaScriptInterface {

		final MainActivity activity = MainActivity.this;

		public void debug_log(String message) {
			BinaryIo.logDebug("from_js", message);
		}

		/**
		 * Zero resets the field; any other value accumulates, so two calls of -1 give -2.
		 */
		public void SetBackStep(int step) {
			if (step == 0)
				backStep = 0;
			else
				backStep += step;
		}

		public void HandleBack(int step) {
			if (step == 0)
				backCount = 0;
			else
				backCount += step;
		}

		// 隐藏弹出对话框
		public void PopHide() {
			handler.post(new HideProgressRunnable(this));
		}

		// 弹出对话框
		public void PopDlg(String title, String text) {
			handler.post(new ShowProgressRunnable(this, title,
					text));
		}

		// 退出程序
		public void QuitApp(boolean popDialog) {
			handler.post(new QuitAppRunnable(this, popDialog));
		}

		// 生成时间点
		public void AppendAlarm(String hour, String minute) {
			handler.post(new AppendAlarmRunnable(this, hour, minute));
		}

		// 取消时间点
		public void RemoveAlarm(String hour, String minute) {
			handler.post(new CancelAlarmRunnable(this, hour, minute));
		}

		// 设置延时的时间点
		public void DelayAlarm(String delay) {
			handler.post(new ScheduleAlarmRunnable(this, delay));
		}

		// 显示
		public void show(String message) {
			handler.post(new ShowToastRunnable(this, message));
		}

		public void ShowAdWall(int move, String param) {
		}

		// 完成支付
		public void DoPay(String commodity_id, String app_id,
				String callback_data) {
			handler.post(new DoPayRunnable(this,
					commodity_id, app_id, callback_data));
		}

		// 播放音频
		public void PlayAudio(String url) {
			BinaryIo.logDebug("PlayAudio", url);
			new PlayAudioThread(this, url).start();
		}

		// 保存到文件
		public void SaveToFile(String fname, String content, boolean truncate,
				String url) {
			BinaryIo.logDebug("SaveToFile", fname);
			BinaryIo.logDebug("SaveToFile", content);

			handler.post(new WriteFileRunnable(this, fname,
					truncate, content, url));
		}
	}

	/**
	 * Canonical paths resolve ".." and links. Requiring the separator after the base rejects
	 * siblings, so "/sdcard/QisiBDCx/a" does not match "/sdcard/QisiBDC". An IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String path = new File(dir, name).getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Any failure returns null. Non-string metadata, such as a number, is turned into text by
	 * toString.
	 */
	private static String getMetaString(Context context, String metaKey) {
		Bundle metaData = null;
		String retValue = null;
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				Object value = metaData.get(metaKey);
				if (value != null) {
					retValue = value.toString();
				}
			}
		} catch (Exception e) {

		}
		return retValue;
	}

	/**
	 * API_BASE_V3 prefixes names from the index list, and API_BASE_VX prefixes the APK name in
	 * checkApkUpdate.
	 */
	final static String API_BASE_V3 = "http://api.example/v3/";
	final static String INDEX_URL = "http://api.example/" + "index_v3.php";

	final static String LOGIN_URL = "http://api.example/" + "vx/b_login.php";
	final static String API_BASE_VX = "http://api.example/" + "vx/";

	/**
	 * Given to RemoteCaller in startPayment to receive payment results.
	 */
	private Handler paymentHandler = new PayResultHandler(this);
}
