/*
 * Lists the events an owner of a VideoPlayer can receive, from playback state and buffering to
 * control taps, zoom, orientation and screenshot results. VideoPlayer itself calls only
 * onCompletion, from its MediaPlayer completion listener, so the other methods get no calls from
 * that class.
 */
package mx.oblenex.player.hd.player;

import android.graphics.Bitmap;

/**
 * Events a VideoPlayer reports to its owner.
 */
public interface VideoCallback {
	void onStarted(VideoPlayer player);

	void onPaused(VideoPlayer player);

	void onPreparing(VideoPlayer player);

	void videoSize(VideoPlayer player, float videoWidth,
			float videoHeight, float videoAspectRatio, float widthScaleFactor,
			float heightScaleFactor);

	void onPrepared(VideoPlayer player);

	void onError(VideoPlayer player, Exception e);

	void onCompletion(VideoPlayer player);

	void onToggleControls(VideoPlayer player, boolean isShowing);

	void onPlayPrevClick(VideoPlayer player);

	void onPlayNextClick(VideoPlayer player);

	/**
	 * This method, onBuffering and onTakeScreenShort carry no player, so an owner of several
	 * players cannot tell which one reported the event.
	 */
	void onRequestedOrientation(boolean val);

	void onPlayForward(VideoPlayer player);

	void onPlayBackward(VideoPlayer player);

	void onVFloatBtnClick(VideoPlayer player, boolean isActive);

	void onAudioOnlyBtnClick(VideoPlayer player, boolean isActive);

	void onZoom(VideoPlayer player, boolean isZoomIn);

	void onBuffering(int percent);

	void onRotLockBtnClick(VideoPlayer videoPlayerForActivity,
			boolean prefRotateLock);

	void onPauseBtnClick(VideoPlayer videoPlayerForActivity,
			boolean prefShadeDisplay);

	void onTakeScreenShort(boolean success, Bitmap bitmap);
}
