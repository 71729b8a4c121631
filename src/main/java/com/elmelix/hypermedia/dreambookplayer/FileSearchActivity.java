package com.elmelix.hypermedia.dreambookplayer;

import android.app.Activity;
import android.os.Environment;

/**
 * The player's file browser. Nothing starts this screen in this app; only its storage root is
 * used, by DBPlayerActivity to measure free space.
 */
public class FileSearchActivity extends Activity {
	/**
	 * This is read once when the class loads. A later change of storage path is not seen.
	 */
	public static String root = Environment.getExternalStorageDirectory().getAbsolutePath();
}
