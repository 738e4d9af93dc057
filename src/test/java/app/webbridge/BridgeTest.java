/*
 * Drives MainActivity under Robolectric through its options menu, its key handling and the page's
 * bridge object. Calls into the page are seen as the javascript: URLs the WebView last loaded. The
 * tests also check dialogs, toasts, alarms, notifications, written files and payment results.
 * setUp wipes state, starts the test backend offline and launches the activity. Bridge work is
 * posted to the main looper, so tests call idle() before checking. Audio and downloads run on
 * other threads and are awaited with TestSupport.waitFor.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import payment.client.RemoteCaller;

// J6 to J13: the menu, the keys and the page's calls through the bridge "qisi"
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    MainActivity activity;
    MainActivity.QisiJavaScriptInterface qisi;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
        TestSupport.backend();
        TestSupport.offline();
        activity = TestSupport.start();
        qisi = TestSupport.bridge(activity);
    }

    /**
     * Runs the tasks waiting on the main looper, which is where bridge runnables and dialog
     * listeners take effect.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String url() {
        return TestSupport.lastUrl(activity);
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    ScheduledAlarm alarm(int type) {
        // The first alarm of the given type. get() throws when none was scheduled, which fails the
        // test.
        return alarms().stream().filter(a -> a.type == type).findFirst().get();
    }

    /**
     * Presses a button of the latest dialog, then idles so the work its listener posts takes
     * effect.
     */
    void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void optionsMenu() throws Exception {
        String files = activity.getFilesDir() + "/";
        // Item 5 is forwarded to the page's QisiOnOption.
        shadowOf(activity).clickMenuItem(5);
        assertEquals("javascript:QisiOnOption();", url());

        // Item 4 toggles the style. The first press copies back.css over style.css and reloads the
        // WebView; the second press copies blue.css.
        shadowOf(activity).clickMenuItem(4);
        assertEquals(read(files + "back.css"), read(files + "style.css"));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(activity).clickMenuItem(4);
        assertEquals(read(files + "blue.css"), read(files + "style.css"));

        shadowOf(activity).clickMenuItem(3);
        assertEquals(activity.getString(R.string.cur_version) + MainActivity.APP_VERSION,
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

        // timer.txt holds two times separated by '|'. Item 2 therefore schedules two daily alarms,
        // stores the style in the local vars file and finishes the activity.
        Files.write(new File(files + "timer.txt").toPath(), "7:30|21:05\n".getBytes());
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
        assertEquals(2, alarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
        assertTrue(read(MainActivity.LOCAL_VARS_FILE).contains("\"style\":\"blue.css\""));
    }

    boolean key(int code) {
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backAndVolumeKeys() {
        // After HandleBack(1), the first back press goes to the page's QisiOnBack and the next one
        // asks before quitting.
        qisi.HandleBack(1);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("javascript:QisiOnBack();", url());
        key(KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ensure_quit), shadowOf(dialog).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // Volume steps run from 0 to 5 and the second argument is the direction. One up from the
        // start gives 4, further ups stay at 5, and six downs reach 0.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("javascript:QisiSetVolume(4,1);", url());
        key(KeyEvent.KEYCODE_VOLUME_UP);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("javascript:QisiSetVolume(5,1);", url());
        for (int i = 0; i < 6; i++)
            key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("javascript:QisiSetVolume(0,-1);", url());
        assertEquals(0f, activity.volume, 0.001f);
    }

    @Test
    public void bridgeBasics() {
        qisi.debug_log("from the page");
        // debug_log writes the page's text under the tag from_js.
        assertEquals("from the page", ShadowLog.getLogsForTag("from_js").get(0).msg);
        qisi.show("hello");
        qisi.PopDlg("title", "waiting");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.progressDialog.isShowing());
        assertEquals("waiting", shadowOf(activity.progressDialog).getMessage());
        qisi.PopHide();
        idle();
        assertFalse(activity.progressDialog.isShowing());

        // QuitApp(false) only shows the quit question, while QuitApp(true) finishes at once.
        qisi.QuitApp(false);
        idle();
        assertEquals(activity.getString(R.string.ensure_quit),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertFalse(activity.isFinishing());
        qisi.QuitApp(true);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reminders() {
        // AppendAlarm sets a repeating RTC_WAKEUP alarm at the next 7:30 aimed at TimeAlarm.
        // DelayAlarm sets an ELAPSED_REALTIME_WAKEUP alarm 5 minutes ahead.
        qisi.AppendAlarm("7", "30");
        qisi.DelayAlarm("5");
        idle();
        ScheduledAlarm daily = alarm(AlarmManager.RTC_WAKEUP), delayed = alarm(AlarmManager.ELAPSED_REALTIME_WAKEUP);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        assertTrue(daily.triggerAtTime > System.currentTimeMillis());
        assertEquals(TimeAlarm.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
        // Robolectric's clock does not move on its own, so the trigger time matches exactly.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, delayed.triggerAtTime);

        // Removing 7:30 cancels only the daily alarm; the delayed one stays.
        qisi.RemoveAlarm("7", "30");
        idle();
        assertEquals(List.of(delayed), alarms());
    }

    @Test
    public void reminderNotificationUnlessTheAppRuns() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no running task listed, the receiver posts an ongoing notification with id 0 that
        // opens MainActivity.
        new TimeAlarm().onReceive(app, new Intent(app, TimeAlarm.class));

        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(app.getString(R.string.app_name), n.tickerText.toString());
        assertEquals(app.getString(R.string.tixing), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.jianchi), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        nm.cancelAll();
        // Once a task whose base activity is MainActivity is listed, the receiver posts nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        new TimeAlarm().onReceive(app, new Intent(app, TimeAlarm.class));
        assertNull(shadowOf(nm).getNotification(0));
    }

    String payAndReadDialog() {
        qisi.DoPay("c1", "a1", "cb");
        idle();
        // The second-last dialog shown is the payment progress dialog. It must already be closed
        // when the result dialog appears.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("正在支付", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void paymentAnswersUnpaid() {
        // With no queued answer the payment ends unpaid, which shows a failure and sends -1 to the
        // page.
        assertTrue(payAndReadDialog().startsWith("支付失败"));
        assertEquals("javascript:QisiOnPayStatus(-1);", url());
    }

    @Test
    public void paymentPaidAndFailedSign() {
        // answerNext queues status 9000 and whether the signature checks. A failed check shows
        // check_sign_failed instead of the success text.
        RemoteCaller.answerNext("9000", true);
        assertTrue(payAndReadDialog().startsWith("支付成功"));
        assertEquals("javascript:QisiOnPayStatus(1);", url());

        RemoteCaller.answerNext("9000", false);
        assertEquals(activity.getString(R.string.check_sign_failed), payAndReadDialog());
    }

    @Test
    public void audioIsFetchedOnceAndPlayed() throws Exception {
        TestSupport.serve("mb.vendor.example/v3/snd/a.mp3", "mp3");
        String local = MainActivity.SDCARD_DIR + "snd/a.mp3";
        // A 1000 ms MediaInfo lets the shadow player complete when the looper is advanced 2 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One step down makes the player's left volume 0.4.
        activity.changeVolume(-1);

        qisi.PlayAudio("#snd/a.mp3");
        TestSupport.waitFor(() -> activity.player != null && activity.player.isPlaying());
        assertEquals("mp3", read(local));
        assertEquals(0.4f, shadowOf(activity.player).getLeftVolume(), 0.001f);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("javascript:QisiOnAudioCompletion();", url());

        // The second play uses the cached file, so the server saw only one request.
        qisi.PlayAudio("#snd/a.mp3");
        TestSupport.waitFor(() -> activity.player != null && activity.player.isPlaying());
        assertEquals(1, TestSupport.requests().stream()
                .filter(l -> l.endsWith("/v3/snd/a.mp3")).count());

        // A path leaving the sound folder gets no player. The sleep gives a late player time to
        // appear before the final check.
        qisi.PlayAudio("#../../etc/hostname");
        TestSupport.waitFor(() -> activity.player == null);
        Thread.sleep(200);
        assertNull(activity.player);
    }

    @Test
    public void saveToFile() throws Exception {
        // Plain and '#'-prefixed names both land under SDCARD_DIR, and the callback sends 0 with
        // the page's id.
        qisi.SaveToFile("notes/a.txt", "hello", false, "id1");
        idle();
        assertEquals("hello", read(MainActivity.SDCARD_DIR + "notes/a.txt"));
        assertEquals("javascript:QisiCallback(0,\"id1\");", url());
        qisi.SaveToFile("#b.txt", "sharp", false, "id2");
        idle();
        assertEquals("sharp", read(MainActivity.SDCARD_DIR + "b.txt"));

        // A name containing .. is refused with -1 and nothing is written.
        qisi.SaveToFile("../outside.txt", "no", false, "id3");
        idle();
        assertEquals("javascript:QisiCallback(-1,\"id3\");", url());
        assertFalse(new File("/sdcard/outside.txt").exists());
    }
}
