/*
 * Registers itself as its own completion listener in the constructor. play sets the path and
 * starts at once, and each completion is passed on as onCompletion(this) only when a callback is
 * set. Calling setOnCompletionListener again would replace this listener and cut the callback off.
 */
package mx.oblenex.player.hd.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * The app's player view: plays a file path and tells its VideoCallback when playback completes.
 */
public class VideoPlayer extends VideoView implements MediaPlayer.OnCompletionListener {

    private VideoCallback callback;

    public VideoPlayer(Context context) {
        super(context);
        setOnCompletionListener(this);
    }

    public void setCallback(VideoCallback callback) {
        this.callback = callback;
    }

    public void play(String path) {
        setVideoPath(path);
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (callback != null) {
            callback.onCompletion(this);
        }
    }
}
