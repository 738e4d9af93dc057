/*
 * Writes text into a file under /sdcard/QisiBDC/, either appending or replacing, then reports the
 * outcome to the page by calling QisiCallback with a result code and the caller's callback id.
 */
package app.webbridge;

import util.BinaryIo;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class WriteFileRunnable implements Runnable {
    private final String path;
    private final boolean append;
    private final String content;
    private final String callbackId;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    WriteFileRunnable(MainActivity.QisiJavaScriptInterface jsInterface, String path, boolean append, String content, String callbackId) {
    	this.jsInterface = jsInterface;
        this.path = path;
        this.append = append;
        this.content = content;
        this.callbackId = callbackId;
    }

    public void run() {
        // Stays -1 if the path check fails, the directory can't be made, or an IOException occurs.
        int code = -1;

        try {
            String dpath;
            // A leading "#" is dropped; other paths are appended as they are, so "course/x.txt"
            // becomes "/sdcard/QisiBDC/course/x.txt".
            if(this.path.indexOf('#') == 0) {
                dpath = "/sdcard/QisiBDC/" + this.path.substring(1);
            } else if(this.path.indexOf("course/") >= 0) {
                dpath = "/sdcard/QisiBDC/" + this.path;
            } else {
                dpath = "/sdcard/QisiBDC/" + this.path;
            }

            // The canonical containment check turns away paths that climb out of the base with
            // "..".
            if(isInsideBase("/sdcard/QisiBDC/", dpath) && BinaryIo.ensureParentDir(dpath)) {
                File outfile = new File(dpath);
                // append true adds to the end of the file; false truncates it first.
                try (FileOutputStream outs = new FileOutputStream(outfile, this.append);
                        BufferedOutputStream bout = new BufferedOutputStream(outs)) {
                    // The text is encoded with the platform default charset.
                    bout.write(this.content.getBytes());
                    bout.flush();
                }
                code = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The callback id is placed between quotes exactly as received.
        this.jsInterface.activity.webView.loadUrl("javascript:QisiCallback(" + code + ",\"" + this.callbackId + "\");");
    }

    private static boolean isInsideBase(String base, String target) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(target).getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }
}
