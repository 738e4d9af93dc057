package app.webbridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import util.BinaryIo;

// Starts the app as its user would, and the backend stand-in (stubs/backend) once per test JVM.
final class TestSupport {

    static final File SDCARD = new File(MainActivity.SDCARD_DIR);
    /**
     * Absolute, so the path handed to the server process and the paths the tests build point at
     * the same folder.
     */
    static final File DATA = new File("target/backend-data").getAbsoluteFile();

    // the backend stand-in, reached through the JVM's proxy settings as the app's hosts
    static synchronized void backend() throws IOException {
        // A set proxy port marks the server as already running; together with synchronized, this
        // keeps one server per JVM.
        if (System.getProperty("http.proxyPort") != null)
            return;
        // Only the first start wipes earlier data, including requests.log and server.log.
        BinaryIo.deleteDir(DATA);
        DATA.mkdirs();
        // Port argument 0 lets the server take a free port; its stderr goes to DATA/server.log
        // while stdout stays piped to this process.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/backend/BackendServer.java", "0", DATA.getPath()).redirectError(new File(DATA, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Blocks until the server's first output line, "listening on PORT", whose last word is the
        // port, e.g. "listening on 41234" gives "41234".
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is set last, so the check above never sees a half-started server.
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
    }

    // a file of the backend stand-in's data folder, e.g. "api.example/user.json"
    static File serve(String name, String content) throws IOException {
        // The first path segment is the host the server answers for; parent folders are created
        // and an existing file is overwritten.
        File f = new File(DATA, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    // the URIs the backend stand-in was asked for, oldest first
    static List<String> requests() throws IOException {
        // Files.readAllLines throws if nothing has been logged yet, since the log file then does
        // not exist.
        return Files.readAllLines(new File(DATA, "requests.log").toPath());
    }

    // the newest request that starts with prefix, or null
    static String lastRequest(String prefix) throws IOException {
        List<String> lines = requests();
        // Scans newest first; a prefix without a query matches any query string.
        for (int i = lines.size() - 1; i >= 0; i--)
            if (lines.get(i).startsWith(prefix))
                return lines.get(i);
        return null;
    }

    static void clean() {
        BinaryIo.deleteDir(SDCARD);
        BinaryIo.deleteDir(RuntimeEnvironment.getApplication().getFilesDir());
        // Puts external storage back to mounted in case an earlier test changed it; the backend
        // data folder is left alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the ConnectivityManager reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static MainActivity start() {
        // setup() runs the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity.QisiJavaScriptInterface bridge(MainActivity activity) {
        // The cast fails if anything other than that interface class is registered under "qisi".
        return (MainActivity.QisiJavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("qisi");
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    // runs the main looper until the condition holds, for work that ends on other threads
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs tasks posted to the main looper, so callbacks from background threads can land
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The condition is checked before the deadline, so one that becomes true at the last
            // poll still passes; the limit is 10 s, polled every 20 ms.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
