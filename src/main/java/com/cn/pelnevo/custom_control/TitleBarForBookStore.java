/*
 * Inflates the bookstore title bar and forwards taps on the back button, the search area and the
 * scan button to a single OnButtonClickListener. Taps are ignored while no listener is set. The
 * scan label follows the scan button's visibility on every measure pass.
 */
package com.cn.pelnevo.custom_control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.pelnevo.activity.R;

/**
 * 书城页面的标题栏: 返回按钮, 标题, 搜索栏和扫码按钮(默认隐藏)
 */
public class TitleBarForBookStore extends RelativeLayout {

	public interface OnButtonClickListener {
		void OnSearchButtonClicked();

		void OnRefreshButtonClicked();

		void OnBackButtonClicked();

		void OnScanButtonClicked();
	}

	private TextView title_TextView;
	private View scan;
	private View scanWord;
	/**
	 * Stays null until setOnButtonClickListener is called, and every click handler checks for null
	 * first.
	 */
	private OnButtonClickListener onButtonClickListener;

	public TitleBarForBookStore(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.page_title_layout, this);
		title_TextView = findViewById(R.id.title_TextView);

		findViewById(R.id.back_Button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onButtonClickListener != null) {
					onButtonClickListener.OnBackButtonClicked();
				}
			}
		});
		findViewById(R.id.searchLayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onButtonClickListener != null) {
					onButtonClickListener.OnSearchButtonClicked();
				}
			}
		});
		// 扫码按钮默认隐藏, 由需要的页面设置为可见
		scan = findViewById(R.id.scan);
		// The label is found by tag rather than id. The layout must contain a view tagged
		// "scanWord", or onMeasure throws NullPointerException.
		scanWord = findViewWithTag("scanWord");
		scan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onButtonClickListener != null) {
					onButtonClickListener.OnScanButtonClicked();
				}
			}
		});
	}

	// 扫码文字随扫码按钮显示或隐藏; 改变按钮的可见性会重新测量标题栏
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Copying the visibility before the parent measures means that hiding the scan button
		// removes its label in the same layout pass.
		scanWord.setVisibility(scan.getVisibility());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setTitle(String title) {
		title_TextView.setText(title);
	}

	public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
		this.onButtonClickListener = onButtonClickListener;
	}
}
