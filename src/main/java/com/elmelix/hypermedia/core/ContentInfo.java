package com.elmelix.hypermedia.core;

/**
 * What the core reports about the opened content. Orientation is 0 for portrait and 1 for
 * landscape.
 */
public class ContentInfo {
	/**
	 * The value is kept as given; nothing here limits it to 0 or 1.
	 */
	private int orientation;

	public ContentInfo(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}
}
