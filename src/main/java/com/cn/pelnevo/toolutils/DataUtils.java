package com.cn.pelnevo.toolutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.pelnevo.global_data_cache.GlobalConstant;

/**
 * 本地保存的账号信息与阅读记录
 */
public final class DataUtils {

	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_USER_PASSWORD = "user_password";

	private DataUtils() {

	}

	private static SharedPreferences getSharedPreferences(Context context) {
		// MODE_PRIVATE keeps the file to this app. Account data and reading records share this one
		// file, named by GlobalConstant.
		return context.getSharedPreferences(GlobalConstant.APP_GLOBAL_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * 当前登录的用户名, 由登录页面保存, 未登录时为空字符串
	 */
	public static String getUsername(Context context) {
		return getSharedPreferences(context).getString(KEY_USER_NAME, "");
	}

	/**
	 * 当前登录用户的密码, 未登录时为空字符串
	 */
	public static String getPassword(Context context) {
		return getSharedPreferences(context).getString(KEY_USER_PASSWORD, "");
	}

	/**
	 * 当前用户对某本书的阅读记录, 各字段以","分隔保存.
	 * A missing record reads as a one-element array holding "", so the caller starts a new record.
	 */
	public static String[] getReadRecordByUserId(String id, Context context) {
		// String.split drops trailing empty strings, so a record saved with empty last fields
		// reads back shorter than it was written.
		return getSharedPreferences(context).getString(readRecordKey(id, context), "").split(",");
	}

	/**
	 * 保存当前用户对某本书的阅读记录
	 */
	public static void setReadRecordByUserId(String id, String[] record, Context context) {
		// commit writes synchronously and blocks the caller until the record is stored. The next
		// getReadRecordByUserId sees it at once.
		getSharedPreferences(context).edit().putString(readRecordKey(id, context), TextUtils.join(",", record)).commit();
	}

	/**
	 * The record key joins the user name and the book id, so each account keeps its own records.
	 */
	private static String readRecordKey(String id, Context context) {
		// The key follows whoever is logged in at call time, so a record saved before a login is
		// not found after it.
		return getUsername(context) + "_" + id;
	}
}
