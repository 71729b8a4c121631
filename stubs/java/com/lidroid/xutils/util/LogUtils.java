// Stand-in replacement for xUtils 2 (com.lidroid.xutils), written for this project: only the members its callers use.
package com.lidroid.xutils.util;

import android.util.Log;

/** Logs through android.util.Log under one tag. */
public class LogUtils {
	private static final String TAG = "xUtils";

	public static void d(String content) {
		// Fixed tag, unlike xUtils, which tags each line by its caller.
		Log.d(TAG, content);
	}

	public static void i(String content) {
		Log.i(TAG, content);
	}
}
