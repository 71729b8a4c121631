package com.elmelix.hypermedia.interfaces;

/**
 * Called when the player's home button asks to close the content.
 */
public interface OnCloseListener {
	/**
	 * MTopLayout calls this from the home button's click handler, so it runs on the UI thread.
	 */
	void onClose();
}
