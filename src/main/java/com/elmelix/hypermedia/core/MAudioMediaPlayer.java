package com.elmelix.hypermedia.core;

import android.media.MediaPlayer;

/**
 * A MediaPlayer with an id, so AudioManager can find a player's entry when it completes.
 */
public class MAudioMediaPlayer extends MediaPlayer {
	/**
	 * This is 0 until setId runs, so players left unset all share id 0.
	 */
	private int mId;

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
