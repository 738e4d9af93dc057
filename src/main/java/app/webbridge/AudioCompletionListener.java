/*
 * When audio started by PlayAudioThread finishes, calls the page's QisiOnAudioCompletion function
 * through the activity's WebView.
 */
package app.webbridge;

import android.media.MediaPlayer;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayAudioThread owner;

    AudioCompletionListener(PlayAudioThread owner) {
        this.owner = owner;
    }

    public void onCompletion(MediaPlayer mp) {
        this.owner.jsInterface.activity.webView.loadUrl("javascript:QisiOnAudioCompletion();");
    }
}
