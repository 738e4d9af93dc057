/*
 * Checks that FileDownloader reports failure for both kinds of request when the backend refuses
 * the URL. An in-memory fetch reports 2 then 6, a file fetch reports 7 then 6, and no target file
 * remains.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the downloader's failure path: a request the server refuses reports state 6 and leaves no file
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    @Test
    public void aRefusedRequestReportsFailure() throws Exception {
        TestSupport.backend();
        // A copy-on-write list, because the listener adds from the download thread while the test
        // thread reads.
        List<String> states = new CopyOnWriteArrayList<String>();
        FileDownloader downloader = new FileDownloader();
        downloader.setListener(new ProgressListener() {
            public void onProgress(int resultCode, int status, int total) {
                states.add(resultCode + ":" + status);
            }

            public void onProgress(int resultCode, int status, int length, byte[] data) {
                states.add(resultCode + ":" + status + ":" + new String(data));
            }
        });
        File target = new File(TestSupport.DATA, "missing.apk");

        downloader.submitPath("http://api.example/no/such/file", 1);
        downloader.submitFileTo("http://api.example/no/such/", target.getPath(), null, 2);
        TestSupport.waitFor(() -> states.size() == 4);

        // The expected order has both of task 1's states before task 2's, so tasks must not
        // interleave.
        assertEquals(List.of("1:2", "1:6", "2:7", "2:6"), states);
        assertFalse(target.exists());
    }
}
