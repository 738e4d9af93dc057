/*
 * Plays an audio file on a worker thread through the activity's single MediaPlayer. A previous
 * player is released first. Paths starting with "#" are resolved under /sdcard/QisiBDC/ and
 * fetched when missing. AudioCompletionListener then tells the page when playback ends.
 */
package app.webbridge;

import android.media.AudioManager;
import android.media.MediaPlayer;

import util.BinaryIo;

import java.io.File;
import java.io.IOException;

class PlayAudioThread extends Thread {
    private final String path;
    final MainActivity.QisiJavaScriptInterface jsInterface;

    PlayAudioThread(MainActivity.QisiJavaScriptInterface jsInterface, String path) {
    	this.jsInterface = jsInterface;
        this.path = path;
    }

    public void run() {
        try {
            // Releasing the old player first keeps only one clip playing at a time.
            if(this.jsInterface.activity.player != null) {
                this.jsInterface.activity.player.release();
                this.jsInterface.activity.player = null;
            }

            String dpath = this.path;
            // "#course/a.mp3" becomes "/sdcard/QisiBDC/course/a.mp3"; other paths are used exactly
            // as given.
            if(this.path.startsWith("#")) {
                dpath = "/sdcard/QisiBDC/" + this.path.substring(1);
                // "#../x" resolves to "/sdcard/x", fails the check and throws, so no playback
                // starts.
                if(!isInsideBase("/sdcard/QisiBDC/", dpath)) {
                    throw new IOException("invalid path: " + this.path);
                }
                BinaryIo.ensureParentDir(dpath);
                File dn = new File(dpath);
                if(!dn.exists()) {
                    // Receives the original "#" path together with the resolved local target.
                    BinaryIo.fetchFile(this.path, dpath);
                }
            }

            this.jsInterface.activity.player = new MediaPlayer();
            this.jsInterface.activity.player.setOnCompletionListener(new AudioCompletionListener(this));

            this.jsInterface.activity.player.setDataSource(dpath);
            this.jsInterface.activity.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.jsInterface.activity.player.setVolume(this.jsInterface.activity.volume, this.jsInterface.activity.volume);
            // prepare blocks, which is fine because this runs off the UI thread.
            this.jsInterface.activity.player.prepare();
            this.jsInterface.activity.player.start();
        } catch (Exception e) {
            // Every failure is only logged; the page gets no completion call in that case.
            BinaryIo.logWarn("PlayAudio", "error: " + e.getMessage());
        }

    }

    private static boolean isInsideBase(String base, String target) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String targetPath = new File(target).getCanonicalPath();
        // The appended separator rejects a sibling such as "/sdcard/QisiBDCx" as well as the base
        // directory itself.
        return targetPath.startsWith(basePath + File.separator);
    }
}
