/*
 * Gives every VideoCallback method an empty body, so an instance can be passed wherever a callback
 * is required but no reaction to player events is wanted.
 */
package mx.oblenex.player.hd.player.utility;

import android.graphics.Bitmap;

import mx.oblenex.player.hd.player.VideoCallback;
import mx.oblenex.player.hd.player.VideoPlayer;

/**
 * The class is not final, so a subclass can override only the events it needs and inherit empty
 * handling for the rest.
 */
public class EmptyCallback implements VideoCallback {
	@Override
	public void onStarted(VideoPlayer player) {
	}

	@Override
	public void onPaused(VideoPlayer player) {
	}

	@Override
	public void onPreparing(VideoPlayer player) {

	}

	/**
	 * The size, aspect ratio and scale factors are ignored, so no layout change follows from this
	 * call.
	 */
	@Override
	public void videoSize(VideoPlayer player, float videoWidth,
			float videoHeight, float videoAspectRatio, float widthScaleFactor,
			float heightScaleFactor) {

	}

	@Override
	public void onPrepared(VideoPlayer player) {

	}

	/**
	 * The exception is dropped here without being logged or rethrown.
	 */
	@Override
	public void onError(VideoPlayer player, Exception e) {

	}

	@Override
	public void onCompletion(VideoPlayer player) {

	}

	@Override
	public void onToggleControls(VideoPlayer player, boolean isShowing) {
	}

	@Override
	public void onPlayPrevClick(VideoPlayer player) {
	}

	@Override
	public void onPlayNextClick(VideoPlayer player) {
	}

	@Override
	public void onRequestedOrientation(boolean val) {
	}

	@Override
	public void onPlayForward(VideoPlayer player) {
	}

	@Override
	public void onPlayBackward(VideoPlayer player) {
	}

	@Override
	public void onVFloatBtnClick(VideoPlayer player, boolean isActive) {
	}

	@Override
	public void onAudioOnlyBtnClick(VideoPlayer player, boolean isActive) {
	}

	@Override
	public void onZoom(VideoPlayer player, boolean isZoomIn) {
	}

	@Override
	public void onBuffering(int percent) {
	}

	@Override
	public void onRotLockBtnClick(VideoPlayer videoPlayerForActivity,
			boolean prefRotateLock) {
	}

	@Override
	public void onPauseBtnClick(VideoPlayer videoPlayerForActivity,
			boolean prefShadeDisplay) {
	}

	/**
	 * The success flag and bitmap are both ignored; the bitmap is neither stored nor recycled
	 * here.
	 */
	@Override
	public void onTakeScreenShort(boolean success, Bitmap bitmap) {
	}

}
