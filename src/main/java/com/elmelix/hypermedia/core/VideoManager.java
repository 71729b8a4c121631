package com.elmelix.hypermedia.core;

import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Holds the one full-screen video that the core plays over MTopLayout. Like AudioManager, all
 * state is static and shared.
 */
public class VideoManager {
	/**
	 * This is null whenever no video is showing. isPlayingFullscreenVideo and stopFullscreenVideo
	 * both rely on that.
	 */
	private static VideoView mVideoView;

	/**
	 * True from playFullscreenVideo until the video ends or is stopped, including while it is
	 * still preparing.
	 */
	static public boolean isPlayingFullscreenVideo ()
	{
		return mVideoView != null;
	}

	/**
	 * Called by the core. strVideo is relative to the content folder, as the core's audio paths
	 * are, so "movie/a.mp4" plays "<content>/movie/a.mp4". A video already showing is stopped
	 * first, so there is never more than one.
	 */
	static public void playFullscreenVideo (MTopLayout layout, String strVideo)
	{
		stopFullscreenVideo();

		VideoView videoView = new VideoView(layout.getContext());
		// The folder comes from the static content dir, so it is the latest openContent from any
		// layout, not necessarily this one's.
		videoView.setVideoPath(MTopLayout.getContentDir() + "/" + strVideo);
		// The end of the video, and the dialog VideoView shows after a playback error, both land
		// here and take the video off the layout.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopFullscreenVideo();
				}
			});
		// Added last, so it covers the content and the home button.
		layout.addView(videoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// It is assigned before start, so isPlayingFullscreenVideo is already true while the video
		// prepares.
		mVideoView = videoView;
		videoView.start();
	}

	/**
	 * Stops the full-screen video and removes it from its layout. Does nothing when none is
	 * showing.
	 */
	static void stopFullscreenVideo ()
	{
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			// The parent is looked up because this method gets no layout. A view already taken off
			// its parent is skipped.
			ViewGroup parent = (ViewGroup) mVideoView.getParent();
			if (parent != null) {
				parent.removeView(mVideoView);
			}
			// Clearing the field makes a second stop do nothing.
			mVideoView = null;
		}
	}
}
