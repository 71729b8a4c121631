/*
 * STAND-IN, not the real thing: a plain Java replacement for the player's native core (the
 * renderer behind CoreLib), which is a native library that is not part of this build. It draws
 * nothing and plays nothing; each member only logs what the app gave it and answers with a
 * neutral value.
 */
package com.elmelix.hypermedia.core;

import android.util.Log;

public class CoreLib {
	private static final String TAG = "CoreLib";

	// content

	public static void openContent(String folder) {
		Log.i(TAG, "openContent: " + folder);
	}

	/**
	 * 0 portrait, 1 landscape. The stand-in reads no content and reports portrait.
	 */
	public static int getContentOrientation() {
		Log.i(TAG, "getContentOrientation: 0");
		return 0;
	}

	public static void pause() {
		Log.i(TAG, "pause");
	}

	public static void resume() {
		Log.i(TAG, "resume");
	}

	public static void close() {
		Log.i(TAG, "close");
	}

	// photos

	public static void photoSetFileName(String path) {
		Log.i(TAG, "photoSetFileName: " + path);
	}

	public static void setQuestionPhotoPath(String path) {
		Log.i(TAG, "setQuestionPhotoPath: " + path);
	}

	// audio (AudioManager)

	public static void notifyAudioPlayed(int id) {
		Log.i(TAG, "notifyAudioPlayed: " + id);
	}

	public static void notifyAudioStopped(int id) {
		Log.i(TAG, "notifyAudioStopped: " + id);
	}

	public static void notifyAudioPaused(int id) {
		Log.i(TAG, "notifyAudioPaused: " + id);
	}

	public static void notifyAudioResumed(int id) {
		Log.i(TAG, "notifyAudioResumed: " + id);
	}

	public static float getAudioVolume(int id) {
		Log.i(TAG, "getAudioVolume: " + id + " -> 1.0");
		return 1f;
	}

	// resource download (ResUpdater)

	public static void setStopLoading(boolean stop) {
		Log.i(TAG, "setStopLoading: " + stop);
	}
}
