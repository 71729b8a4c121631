/*
 * A title-less DialogFragment that shows the success_dialog layout and hands its single button the
 * listener supplied by setOnClickListener.
 */
package com.cn.pelnevo.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cn.pelnevo.activity.R;

/**
 * 找回密码成功的提示对话框
 */
public class SuccessDialog extends DialogFragment {

	private View.OnClickListener onClickListener;

	/**
	 * 设置确认按钮的点击监听, 需在显示对话框之前设置
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		// The listener is read only in onCreateView, so one set after the view exists never
		// reaches the button. A null listener leaves the button without one.
		this.onClickListener = onClickListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.success_dialog, container, false);
		view.findViewById(R.id.successButton).setOnClickListener(onClickListener);
		return view;
	}
}
