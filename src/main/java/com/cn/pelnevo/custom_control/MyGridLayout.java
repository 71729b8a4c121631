/*
 * Adds nothing to GridLayout. Its three constructors only forward, so the view can be created in
 * code or inflated from XML.
 */
package com.cn.pelnevo.custom_control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * 项目中使用的GridLayout, AutoColumnGridLayout的父类
 */
public class MyGridLayout extends GridLayout {

	public MyGridLayout(Context context) {
		super(context);
	}

	public MyGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
