/*
 * Shows a titled two-button AlertDialog; each button dismisses it and then calls the matching
 * DialogListener method, and nothing is kept between calls.
 */
package com.cn.pelnevo.toolutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示对话框工具类
 */
public final class DialogUtils {

	/**
	 * Callers implement both methods; one of them runs for each button press, after the dialog has
	 * closed.
	 */
	public interface DialogListener {
		void positiveListener();

		void negativeListener();
	}

	private DialogUtils() {

	}

	/**
	 * 显示一个带确认,取消两个按钮的提示框, 点击按钮时回调listener对应的方法
	 */
	public static void warningDialog(Context context, String title, String content, String positive, String negative,
			final DialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.positiveListener();
			}
		});
		builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.negativeListener();
			}
		});
		// show builds and displays the dialog; the method returns nothing, so callers cannot
		// dismiss it themselves.
		builder.show();
	}
}
