package com.elmelix.hypermedia.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.elmelix.hypermedia.dreambookplayer.R;
import com.elmelix.hypermedia.interfaces.OnCloseListener;
import com.elmelix.hypermedia.interfaces.OnErrorListener;
import com.elmelix.hypermedia.interfaces.OnQuestionJsonListener;

/**
 * The player's top view. It shows dbp_main (the home button over the content area), hands the
 * opened folder to the core, which draws the content, and passes the activity's lifecycle on to
 * the core and to AudioManager. The core adds its CameraPreview and the full-screen video
 * (VideoManager) as children of this layout.
 */
public class MTopLayout extends FrameLayout {
	private static final String QUESTION_CAMERA_FILE = "question_camera.jpg";

	public static OnErrorListener mOnErrorListener;
	// Static because AudioManager and VideoManager resolve content paths without a layout.
	private static String mContentDir;

	private OnCloseListener mOnCloseListener;
	// Kept for the core, which calls it with a question's answers as JSON.
	OnQuestionJsonListener mOnQuestionJsonListener;
	private ContentInfo mContentInfo;

	public MTopLayout(Context context) {
		super(context);
		// attachToRoot puts dbp_main's views directly in this layout, so btnHome can be found on
		// the next line.
		LayoutInflater.from(context).inflate(R.layout.dbp_main, this, true);
		findViewById(R.id.btnHome).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no close listener set, the home button does nothing.
				if (mOnCloseListener != null) {
					mOnCloseListener.onClose();
				}
			}
		});
	}

	/**
	 * The folder given to the last openContent, in any layout. Null before the first one.
	 */
	static public String getContentDir() {
		return mContentDir;
	}

	/**
	 * Remembers the folder and hands it to the core. The content info is what the core reports
	 * for this content.
	 */
	public void openContent(String folder) {
		// The folder is stored before the core opens the content. Any path resolved during
		// CoreLib.openContent already uses the new folder.
		mContentDir = folder;
		CoreLib.openContent(folder);
		// The orientation is read after the open, so it belongs to the content just opened.
		mContentInfo = new ContentInfo(CoreLib.getContentOrientation());
	}

	/**
	 * Null until openContent has run.
	 */
	public ContentInfo getContentInfo() {
		return mContentInfo;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	public void setOnQuestionJsonListener(OnQuestionJsonListener listener) {
		mOnQuestionJsonListener = listener;
	}

	/**
	 * The file a question photo is taken to: question_camera.jpg in the content folder.
	 */
	public String getQuestionCameraPath() {
		// Before any openContent, string concatenation of the null folder gives
		// "null/question_camera.jpg".
		return mContentDir + "/" + QUESTION_CAMERA_FILE;
	}

	public void stopVideo() {
		VideoManager.stopFullscreenVideo();
	}

	/**
	 * Takes away the camera preview the core showed. Children are walked from the end, so
	 * removing one does not skip the next.
	 */
	public void disableCameara() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) instanceof CameraPreview) {
				removeViewAt(i);
			}
		}
	}

	/**
	 * saveAllAudio remembers which clips were playing and pauses them; onResume restarts only
	 * those.
	 */
	public void onPause() {
		// Audio is saved before the core pauses and reloaded before it resumes, so each clip's
		// state is kept across the core's own step.
		AudioManager.saveAllAudio();
		CoreLib.pause();
	}

	public void onResume() {
		AudioManager.loadAllAudio();
		CoreLib.resume();
	}

	/**
	 * Releases every clip and the full-screen video, whose state is static and would otherwise
	 * outlive this layout, then closes the content in the core.
	 */
	public void onDestroy() {
		// AudioManager and VideoManager state is static, so skipping these lets clips and a video
		// outlive this layout and reach the next one.
		AudioManager.stopAllAudio();
		VideoManager.stopFullscreenVideo();
		CoreLib.close();
	}
}
