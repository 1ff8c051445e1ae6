/*
 * Starts OsmFloatNotification with action.osmstartforeground on every create, then makes a
 * VideoPlayer the whole screen and plays the FloatVidPath extra if the intent carries one.
 * floatVidPath also acts as a one-shot flag. Playback completion or onStop, whichever comes first,
 * clears it and asks OsmFloatViewService to show the overlay again. A plain launch without the
 * extra never asks.
 */
package mx.oblenex.player.hd.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mx.oblenex.player.hd.player.VideoPlayer;
import mx.oblenex.player.hd.player.utility.EmptyCallback;
import mx.oblenex.player.hd.service.OsmFloatNotification;
import mx.oblenex.player.hd.service.OsmFloatViewService;

/**
 * The app's start: keeps the new-video notification running and plays a video that the floating
 * overlay's grid hands over as "FloatVidPath".
 */
public class MainActivity extends Activity {

    private String floatVidPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, OsmFloatNotification.class).setAction("action.osmstartforeground"));

        VideoPlayer player = new VideoPlayer(this);
        player.setCallback(new PlaybackCallback());
        setContentView(player);
        floatVidPath = getIntent().getStringExtra("FloatVidPath");
        if (floatVidPath != null) {
            player.play(floatVidPath);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        showFloatingView();
    }

    /**
     * Brings the overlay back once a video it opened has finished or been left.
     */
    private void showFloatingView() {
        if (floatVidPath != null) {
            // Cleared before the start, so that an onStop after a completion does not send a
            // second request.
            floatVidPath = null;
            startService(new Intent(this, OsmFloatViewService.class).setAction("action.osmfloatvissible"));
        }
    }

    class PlaybackCallback extends EmptyCallback {
        @Override
        public void onCompletion(VideoPlayer player) {
            showFloatingView();
        }
    }
}
