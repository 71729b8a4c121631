/*
 * Tells phones from tablets by the screen-size bits of the current configuration.
 */
package com.cn.pelnevo.toolutils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 设备信息工具类
 */
public final class DeviceInfoUtils {

	private DeviceInfoUtils() {

	}

	/**
	 * 是否为手机: 屏幕尺寸小于LARGE时视为手机, 否则为平板
	 */
	public static boolean isPhone(Context context) {
		// UNDEFINED, SMALL and NORMAL all sit below LARGE, so an unknown screen size counts as a
		// phone.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
