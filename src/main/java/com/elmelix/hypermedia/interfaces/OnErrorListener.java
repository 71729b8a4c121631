package com.elmelix.hypermedia.interfaces;

/**
 * Reports a player error by its code, e.g. 2303 when an audio file cannot be played.
 */
public interface OnErrorListener {
	/**
	 * It is reached through the static MTopLayout.mOnErrorListener, so one listener serves every
	 * layout.
	 */
	void onError(int code);
}
