package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// J2 login, J2b script update, J3 APK update: from the start, against the backend stand-in
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    static final File GLOBAL_VARS = new File(MainActivity.GLOBAL_VARS_FILE);
    static final File APK = new File(MainActivity.SDCARD_DIR + "new.apk");

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
        TestSupport.backend();
        // clean() removed the SD folder, so it is recreated for the vars file and the APK.
        TestSupport.SDCARD.mkdirs();
        // Drops the previous test's user record and scripts, so each test starts with no user;
        // runs after backend() because the first backend() call wipes DATA anyway.
        util.BinaryIo.deleteDir(new File(TestSupport.DATA, "api.example"));
    }

    static JSONObject startAndReadGlobalVars() throws Exception {
        MainActivity activity = TestSupport.start();
        // Two waits in order: the vars file must be non-empty, and the main page must have loaded,
        // before the vars are read.
        TestSupport.waitFor(() -> GLOBAL_VARS.exists() && GLOBAL_VARS.length() > 0);
        TestSupport.waitFor(() -> "content://qisi.cc.local/main.html".equals(TestSupport.lastUrl(activity)));
        return new JSONObject(new String(Files.readAllBytes(GLOBAL_VARS.toPath())));
    }

    @Test
    public void loginSendsTheClientAndSavesTheUser() throws Exception {
        Files.write(GLOBAL_VARS.toPath(),
                "{\"clientId\":42,\"uid\":\"u9\",\"net_name\":\"wifi\",\"course\":\"c1\",\"viewed\":\"v2\"}".getBytes());
        TestSupport.serve("api.example/user.json", "{\"uid\":\"u9\",\"version\":\"20120101\",\"score\":7}");

        JSONObject vars = startAndReadGlobalVars();

        // Every stored var reappears in the query; deviceId comes out as the text null under
        // Robolectric.
        assertEquals("http://api.example/vx/b_login.php?clientId=42&uid=u9&net_name=wifi&deviceId=null"
                + "&qudao=qisi&version=20120914&course=c1&viewed=v2", TestSupport.lastRequest("http://api.example/vx/b_login.php"));
        assertEquals(42, vars.getInt("clientId"));
        // score 7 exists only in user.json, so it must reach the vars through the login answer's
        // user object.
        assertEquals(7, vars.getInt("score"));
        assertEquals("c1", vars.getString("course"));
    }

    @Test
    public void aRefusedLoginKeepsTheVarsAndShowsTheMainPage() throws Exception {
        // no user record: the stand-in answers ret 1
        JSONObject vars = startAndReadGlobalVars();

        assertFalse(vars.has("clientId"));
        // A refused login leaves the vars without a clientId and never asks for the script index.
        assertNull(TestSupport.lastRequest("http://api.example/index_v3.php"));
    }

    @Test
    public void newerScriptsAreFetchedExtractedAndDeleted() throws Exception {
        // The user record supplies the version fields; the index request is expected to send
        // LocalVersion=1.
        TestSupport.serve("api.example/user.json", "{\"RmtFlag\":2,\"RemoteVersion\":\"2\",\"LocalVersion\":\"1\"}");
        TestSupport.serve("api.example/v3/lesson.txt", "new lesson");
        TestSupport.serve("api.example/v3/same.txt", "same");
        TestSupport.serve("api.example/deleted", "old.txt\n");
        // serve() creates the empty file only to get its path; the zip stream then overwrites it,
        // and the index marks the .zip name with "zip".
        File zip = TestSupport.serve("api.example/v3/pack.zip", "");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("inner/a.txt"));
            out.write("zipped".getBytes());
        }
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        // Same content as the served same.txt, so the MD5s match and the test expects it never to
        // be fetched.
        Files.write(new File(files, "same.txt").toPath(), "same".getBytes());
        Files.write(new File(files, "old.txt").toPath(), "old".getBytes());

        startAndReadGlobalVars();
        // The removal of old.txt is taken as the sign that the update has run before the other
        // files are checked.
        TestSupport.waitFor(() -> !new File(files, "old.txt").exists());

        assertTrue(TestSupport.lastRequest("http://api.example/index_v3.php").contains("LocalVersion=1"));
        assertEquals("new lesson", new String(Files.readAllBytes(new File(files, "lesson.txt").toPath())));
        // The zip's entry lands under the files folder with its inner path kept.
        assertEquals("zipped", new String(Files.readAllBytes(new File(files, "inner/a.txt").toPath())));
        assertNull(TestSupport.lastRequest("http://api.example/v3/same.txt"));
    }

    @Test
    public void aNewerVersionFetchesTheApkAndTheNextStartInstallsIt() throws Exception {
        // Version 20990101 is above the one the app sends; with ApkFlag 3 the APK is expected to
        // download with no dialog and to be installed on the next start.
        TestSupport.serve("api.example/user.json", "{\"version\":\"20990101\",\"ApkFile\":\"new.apk\",\"ApkFlag\":3}");
        TestSupport.serve("api.example/vx/new.apk", "APK");

        startAndReadGlobalVars();
        // 3 bytes is the served "APK" content, so the download has finished.
        TestSupport.waitFor(() -> APK.length() == 3);
        MainActivity again = TestSupport.start();
        // The second start finds the downloaded APK and asks for an install.
        TestSupport.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);

        Intent intent = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(APK.getPath(), intent.getData().getPath());
    }

    @Test
    public void apkUpdateDialogAndStaleApk() throws Exception {
        // The APK is already on the SD card before start; with ApkFlag 1 the test expects a dialog
        // instead.
        Files.write(APK.toPath(), "APK".getBytes());
        TestSupport.serve("api.example/user.json", "{\"version\":\"20990101\",\"ApkFile\":\"new.apk\",\"ApkFlag\":1}");
        MainActivity activity = TestSupport.start();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_qisi) + "20990101", shadowOf(dialog).getMessage());
        // Declining closes the dialog and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Calling checkApkUpdate directly shows the dialog again; accepting it starts the install
        // intent for that file.
        activity.checkApkUpdate();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APK.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());

        // no newer version: the APK left there is removed
        TestSupport.serve("api.example/user.json", "{\"version\":\"20120914\",\"ApkFile\":\"new.apk\"}");
        startAndReadGlobalVars();
        TestSupport.waitFor(() -> !APK.exists());
    }
}
