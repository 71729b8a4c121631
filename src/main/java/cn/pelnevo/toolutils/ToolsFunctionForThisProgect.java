/*
 * Static helpers that read the app's current Configuration and format byte counts for display.
 */
package cn.pelnevo.toolutils;

import android.content.res.Configuration;

import com.cn.pelnevo.activity.MyApplication;

import java.util.Locale;

public final class ToolsFunctionForThisProgect {
	private ToolsFunctionForThisProgect() {
	}

	/**
	 * 当前应用的配置信息(横竖屏等)
	 */
	public static Configuration getConfiguration() {
		return MyApplication.getApplication().getResources().getConfiguration();
	}

	/**
	 * 把字节数转换成易读的大小, 如 "512B", "12.5KB", "3.2MB" (以1024为单位, 保留一位小数)
	 */
	public static String bytesToKbOrMb(long bytes) {
		// Negative counts also land here, e.g. -5B.
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			// Example: 12,800 bytes / 1024 = 12.5 gives 12.5KB; Locale.US keeps a dot as the
			// decimal separator.
			return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
		} else {
			return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024.0));
		}
	}
}
