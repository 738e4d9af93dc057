package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// J4 page serving and J5 cache commands, through the ContentResolver as the WebView asks
@RunWith(RobolectricTestRunner.class)
public class PageServingTest {

    static final String ROOT = MainActivity.SDCARD_DIR;

    @Before
    public void setUp() throws Exception {
        TestSupport.clean();
        TestSupport.backend();
        new File(ROOT + "cache/rt").mkdirs(); // made by the main page's load
    }

    static String read(String uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse(uri))) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * A command is its name followed by '|'-separated key=value parameters after "Qisi_cmd=".
     */
    static JSONObject cmd(String query) throws Exception {
        return new JSONObject(read("content://qisi.cc.local/q?Qisi_cmd=" + query));
    }

    static void write(String path, byte[] data) throws Exception {
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), data);
    }

    /**
     * DataOutputStream writes big-endian, matching BinaryIo.readInt; ints(1, 2) is 8 bytes.
     */
    static byte[] ints(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values)
            out.writeInt(v);
        return bytes.toByteArray();
    }

    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        return bytes.toByteArray();
    }

    @Test
    public void servesFilesCourseAndCachedRemoteFiles() throws Exception {
        write(RuntimeEnvironment.getApplication().getFilesDir() + "/main.html", "<html>main</html>".getBytes());
        write(ROOT + "lesson1.html", "lesson".getBytes());
        TestSupport.serve("mb.vendor.example/v3/img/a.txt", "remote");

        // main.html comes from the app's files folder and course/ maps to ROOT. cache/ fetches
        // from the server on a miss and keeps a copy under ROOT/cache.
        assertEquals("<html>main</html>", read("content://qisi.cc.local/main.html"));
        assertEquals("lesson", read("content://qisi.cc.local/course/lesson1.html"));
        assertEquals("remote", read("content://qisi.cc.local/cache/img/a.txt"));
        assertEquals("remote", new String(Files.readAllBytes(new File(ROOT + "cache/img/a.txt").toPath())));
        // A missing remote file is answered with the text "file not found" rather than an
        // exception.
        assertEquals("file not found", read("content://qisi.cc.local/cache/img/none.txt"));
        // The text after '?' is returned as the MIME type.
        assertEquals("text/html", RuntimeEnvironment.getApplication().getContentResolver()
                .getType(Uri.parse("content://qisi.cc.local/main.html?text/html")));
        try {
            // A path that climbs out of the files folder throws FileNotFoundException.
            read("content://qisi.cc.local/sub/../../shared_prefs/x.xml");
            fail("a path leaving the files folder");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void fileCommandsAndInfoFiles() throws Exception {
        write(ROOT + "a.txt", "{\"k\":1}".getBytes());
        write(ROOT + "book.xdc", ("<?xml version=\"1.0\"?><info name=\"Book\" total=\"12\"><flag>102</flag>"
                + "<today date=\"d1\" ifrom=\"1\" ito=\"5\"/><before date=\"d0\" ifrom=\"0\" ito=\"1\"/></info>").getBytes());

        assertEquals(0, cmd("EnsureFile|file=a.txt").getInt("error"));
        assertEquals(1, cmd("LoadFile|file=a.txt").getJSONObject("res").getInt("k"));
        // OpenFile turns the XML into JSON. Numeric attributes become numbers, flag 102 becomes
        // the digits [1,0,2], today becomes an object and before becomes a list.
        JSONObject info = cmd("OpenFile|file=book.xdc").getJSONObject("res");
        assertEquals("{\"name\":\"Book\",\"total\":12,\"flag\":[1,0,2],\"today\":{\"date\":\"d1\",\"ifrom\":1,\"ito\":5},"
                + "\"before\":[{\"date\":\"d0\",\"ifrom\":0,\"ito\":1}]}", info.toString());
        write(ROOT + "odd.xdc", "<?xml version=\"1.0\"?><info name=\"Odd\" total=\"many\"/>".getBytes());
        // A non-numeric total is dropped instead of failing the command.
        assertEquals("{\"name\":\"Odd\"}", cmd("OpenFile|file=odd.xdc").getJSONObject("res").toString());
        assertEquals("delete", cmd("RemoveFile|file=a.txt").getString("msg"));
        assertEquals(-1, cmd("EnsureFile|file=a.txt").getInt("error"));
        assertEquals(-1, cmd("LoadFile|file=a.txt").getInt("error"));
        // After RemoveFile, EnsureFile and LoadFile fail with -1, while OpenFile of the missing
        // file still reports 0.
        assertEquals(0, cmd("OpenFile|file=a.txt").getInt("error"));
        assertEquals(-1, cmd("EnsureFile|file=../../etc/passwd").getInt("error"));
        // Without '=' after Qisi_cmd the query is rejected.
        assertEquals("invalid query string", new JSONObject(read("content://qisi.cc.local/q?Qisi_cmdEnsureFile")).getString("msg"));
        assertEquals("undefined command", cmd("Nothing|file=a.txt").getString("msg"));
    }

    @Test
    public void contentFiles() throws Exception {
        byte[] data = "alphabeta\0".getBytes();
        // The .con header is four ints starting with 0x1115, followed by the text. The index's
        // offsets 16, 21 and 26 mark alpha at bytes 16–20, beta at 21–24 and the end.
        write(ROOT + "words.con", concat(ints(0x1115, 1, 2, 0), data));
        write(ROOT + "words.idx", ints(0, 0, 0, 0, 16, 21, 26));

        assertEquals(2, cmd("GetConCount|file=words").getInt("res"));
        // pack=0 lists single items: item 1 is beta, and item 5, past the two entries, comes back
        // empty.
        assertEquals("[\"beta\",\"\"]", cmd("GetConText|file=words|iArray=1,5|pack=0").getJSONArray("res").toString());
        // pack=1 takes 0,2 as a range and returns items 0 and 1.
        assertEquals("[\"alpha\",\"beta\"]", cmd("GetConText|file=words|iArray=0,2|pack=1").getJSONArray("res").toString());
        // A header whose first int is not 0x1115 makes the count fail with -1.
        write(ROOT + "bad.con", ints(0x9999, 1, 0, 0));
        assertEquals(-1, cmd("GetConCount|file=bad").getInt("error"));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // a .vip import: magic, the store's record count, its entries' lengths, their data
    static byte[] vip(int version, String... records) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four header ints: the magic, the version argument, the record count and a fixed 64.
        // After them come one length per record and then the record bytes in order.
        out.write(ints(0x24234, version, records.length, 64));
        for (String r : records)
            out.write(ints(r.length()));
        for (String r : records)
            out.write(r.getBytes());
        return out.toByteArray();
    }

    @Test
    public void varStoresImportReadWriteAndReset() throws Exception {
        // Counting a store that does not exist creates an empty .var file and reports 0.
        assertEquals(0, cmd("GetVarCount|file=notes").getInt("res"));
        assertTrue(new File(ROOT + "notes.var").exists());
        // notes0.vip, version 0, is present locally, so the pump appends its two records.
        write(ROOT + "notes0.vip", vip(0, "hello", "word"));

        assertEquals("PumpAppended", cmd("PumpVarFile|file=notes|sub=0").getString("msg"));
        assertEquals(2, cmd("GetVarCount|file=notes").getInt("res"));
        assertEquals("[\"hello\",\"word\"]", cmd("GetVarText|file=notes|iArray=0,1|pack=0").getJSONArray("res").toString());
        assertEquals(0, cmd("SetVarText|file=notes|iArray=1|text=hi").getInt("error"));
        // "hi" fits in record 1's four bytes; "far too long" exceeds record 0's five and is
        // refused.
        assertEquals(-1, cmd("SetVarText|file=notes|iArray=0|text=far too long").getInt("error"));
        String path = cmd("GetVarFile|file=notes|idx=1").getString("msg");
        // The exported file is padded to the slot length, which trim removes.
        assertEquals("hi", new String(Files.readAllBytes(new File(path).toPath())).trim());
        // A second import whose version field is 5 is refused.
        write(ROOT + "notes1.vip", vip(5, "wrong base"));
        assertEquals("PumpAppend failed", cmd("PumpVarFile|file=notes|sub=0").getString("msg"));

        // Reset deletes exported files but keeps the store's records.
        assertEquals("reset", cmd("Reset").getString("msg"));
        assertTrue(!new File(path).exists());
        assertEquals(2, cmd("GetVarCount|file=notes").getInt("res"));
    }

    @Test
    public void remoteFetches() throws Exception {
        // serve registers an empty file, and the next line replaces its bytes with a zipped .vip.
        TestSupport.serve("mb.vendor.example/v3/notes0.vip", "");
        Files.write(new File(TestSupport.DATA, "mb.vendor.example/v3/notes0.vip").toPath(), zip("notes0.vip", vip(0, "far")));
        Files.write(TestSupport.serve("mb.vendor.example/v3/pack.zip", "").toPath(), zip("pack/p.txt", "packed".getBytes()));
        Files.write(TestSupport.serve("mb.vendor.example/liju/book0.vzp", "").toPath(), zip("book/v.txt", "vzp".getBytes()));
        TestSupport.serve("mb.vendor.example/vx/echo.php", "echoed");

        // With no local notes0.vip the pump downloads it and imports it in the background.
        assertEquals("PumpDownload", cmd("PumpVarFile|file=notes|sub=0").getString("msg"));
        // The first DownRemote downloads and unzips under ROOT; the second finds the zip and only
        // extracts it.
        assertEquals("download", cmd("DownRemote|file=pack.zip|unzip=0").getString("msg"));
        assertEquals("packed", new String(Files.readAllBytes(new File(ROOT + "pack/p.txt").toPath())));
        assertEquals("extract", cmd("DownRemote|file=pack.zip|unzip=0").getString("msg"));
        assertEquals("PumpDownload", cmd("PumpVzpFile|file=book|folder=3").getString("msg"));
        // HttpGet sends the text after the second '|' as the query, form-encoded, so the space
        // becomes '+'.
        assertEquals("echoed", read("content://qisi.cc.local/q?Qisi_cmd=HttpGet|echo.php|a=1&b=x y"));
        assertTrue(TestSupport.lastRequest("http://mb.vendor.example/vx/echo.php").endsWith("?a=1&b=x+y"));

        // The vzp unpack and the var import finish later, so both are polled.
        TestSupport.waitFor(() -> new File(ROOT + "book/v.txt").exists());
        TestSupport.waitFor(() -> {
            try {
                return cmd("GetVarCount|file=notes").getInt("res") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
