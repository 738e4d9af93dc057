/*
 * Starts MainActivity under Robolectric in three settings: online with a user record and saved
 * local vars, offline, and with no external storage. Online, startup unpacks main.html and
 * style.css into the files folder, writes the global vars and loads the main page through the
 * content provider. It also restores the volume and cancels the reminder notification. Offline, it
 * still loads the page after a not-connected toast. Without a card only a dialog shows, and its
 * button finishes the activity.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// J1: the launcher starts MainActivity
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
        TestSupport.backend();
    }

    @Test
    public void startUnpacksThePageLogsInAndShowsTheMainPage() throws Exception {
        // The backend answers the user lookup. The login then writes GLOBAL_VARS_FILE in the
        // background, hence the wait.
        TestSupport.serve("api.example/user.json", "{\"uid\":\"u1\"}");
        TestSupport.SDCARD.mkdirs();
        // A saved volume of 5, the top step, is restored as 1.0.
        Files.write(new File(MainActivity.LOCAL_VARS_FILE).toPath(), "{\"volume\":5}".getBytes());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 0 is posted so the test can see startup cancel it.
        nm.notify(0, new Notification());

        MainActivity activity = TestSupport.start();
        TestSupport.waitFor(() -> new File(MainActivity.GLOBAL_VARS_FILE).exists());
        TestSupport.waitFor(() -> "content://qisi.cc.local/main.html".equals(TestSupport.lastUrl(activity)));

        System.out.println("WebView page: " + TestSupport.lastUrl(activity));
        assertTrue(TestSupport.bridge(activity) != null);
        assertTrue(new File(activity.getFilesDir(), "main.html").exists());
        assertTrue(new File(activity.getFilesDir(), "style.css").exists());
        assertEquals(1.0f, activity.volume, 0.001f);
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void offlineShowsNotConnectedAndTheMainPage() {
        TestSupport.offline();

        MainActivity activity = TestSupport.start();

        assertEquals(activity.getString(R.string.not_connect), ShadowToast.getTextOfLatestToast());
        assertEquals("content://qisi.cc.local/main.html", TestSupport.lastUrl(activity));
    }

    @Test
    public void withoutSdcardTheDialogClosesTheApp() {
        TestSupport.offline();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        MainActivity activity = TestSupport.start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_sdcard), shadowOf(dialog).getMessage());
        // The activity stays open until the dialog's button is pressed.
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
