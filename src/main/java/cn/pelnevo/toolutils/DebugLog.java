/*
 * Forwards error messages to android.util.Log.e under the given tag.
 */
package cn.pelnevo.toolutils;

import android.util.Log;

public final class DebugLog {
	private DebugLog() {
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
