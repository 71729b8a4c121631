/*
 * Lays out one child view per adapter item in a grid and rebuilds all of them whenever the
 * registered adapter reports a change. The column count is 5 in landscape and otherwise comes from
 * a string resource. Leftover screen width is split into equal left and right margins per cell.
 * calculateParameters must run before children are added, because addView reads margin. After
 * layout, onLayout stretches the height to the full screen once the item count passes a
 * device-dependent threshold.
 */
package com.cn.pelnevo.custom_control;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelnevo.toolutils.ToolsFunctionForThisProgect;

import com.cn.pelnevo.activity.R;
import com.cn.pelnevo.toolutils.DeviceInfoUtils;

/**
 * 一个自动列宽的GridLayout<BR>
 * 字段eachColumnBookNumber在values文件的string资源文件中定义
 * 
 */
public class AutoColumnGridLayout extends MyGridLayout {
	protected BaseAdapter adapter;
	protected OnClickListener onItemClickListener;
	/**
	 * Pixel margin applied to both sides of every child; it is set only by calculateParameters.
	 */
	protected int margin;
	private Context ctx;
	/**
	 * The portrait value is parsed from a resource string, so a non-numeric value throws
	 * NumberFormatException.
	 */
	private int getMaxRowCellNumber(){
		Configuration cfg = ToolsFunctionForThisProgect.getConfiguration();
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 5;
        } else {
        	return Integer.parseInt(getResources().getString(R.string.eachColumnBookNumber));
        }
	}
	public AutoColumnGridLayout(Context context) {
		super(context);
		init();
		this.ctx = context;
	}

	public AutoColumnGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		this.ctx = context;
	}

	public AutoColumnGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		this.ctx = context;
	}
	
	/**
	 * Every child, however it was added, is forced to wrap its content and takes the current
	 * margin; its params must be this layout's LayoutParams for the cast.
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		LayoutParams layoutParams = (LayoutParams)child.getLayoutParams();
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.leftMargin = margin;
		layoutParams.rightMargin = margin;
	}
	
	/**
	 * Recomputes margin for the current screen and reapplies it to the existing children without
	 * rebuilding them.
	 */
	public void resetMargin() {
		calculateParameters();
		for(int i = 0; i < getChildCount(); i ++){
			View child = getChildAt(i);
			LayoutParams layoutParams = (LayoutParams)child.getLayoutParams();
			layoutParams.width = LayoutParams.WRAP_CONTENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			layoutParams.leftMargin = margin;
			layoutParams.rightMargin = margin;
		}
	}

	/**
	 * The old adapter is unregistered so its changes no longer rebuild this grid. The new adapter
	 * must be non-null, since registration calls it directly.
	 */
	public void setAdapter(BaseAdapter a) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = a;
		adapter.registerDataSetObserver(dataSetObserver);
		updateData();
	}

	public void setOnItemClickListener(OnClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	public void calculateParameters() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int bookCellWidth = (int)getResources().getDimension(R.dimen.book_folder_width);
		// Example: a 1080 px screen, 3 columns and a 300 px cell give (1080-900)/6 = 30 px per
		// side, and 3×(300+60) = 1080. Integer division floors the result, and cells wider than
		// the screen give a negative margin.
		margin = (screenWidth - getMaxRowCellNumber()*bookCellWidth) / (getMaxRowCellNumber() * 2);
		setColumnCount(getMaxRowCellNumber());
	}
	/**
	 * Views are requested with no convertView, so each one is newly made. The click listener is
	 * attached at build time, so a listener set later applies only from the next rebuild.
	 */
	public void updateData() {
		if (adapter!=null) {
			removeAllViews();
			calculateParameters();
			for (int i = 0; i < adapter.getCount(); i++) {
				View v = adapter.getView(i, null, this);
				if (onItemClickListener!=null) {
					v.setOnClickListener(onItemClickListener);
				}
				addView(v);
			}
		}
	}
	
	/**
	 *  data set observer
	 */
	private DataSetObserver dataSetObserver;
	/**
	 * initialize the layout
	 */
	private void init() {
		setLayoutTransition(new LayoutTransition());
		/**
		 * initialize the data set observer
		 */
		dataSetObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				updateData();
			}

			@Override
			public void onInvalidated() {
				updateData();
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		//书籍数量超过该值时，高度撑满屏幕：手机9，平板横屏15，竖屏12
		int maxCount = 9;
		// Phones keep 9; other devices use 15 in landscape and 12 in portrait.
		if(!DeviceInfoUtils.isPhone(ctx)){
			Configuration cfg = ToolsFunctionForThisProgect.getConfiguration();
	        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	           maxCount = 15;
	        } else {
	        	maxCount = 12;
	        }
		}
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // When shorter than the screen and holding more books than maxCount, the height is set to
        // the screen height. Otherwise no new layout is asked for.
        if (this.getHeight() < screenHeight){
        	if(adapter!= null && adapter.getCount() > maxCount) {
        		this.getLayoutParams().height = screenHeight;
        		((ViewGroup)getParent()).updateViewLayout(this,this.getLayoutParams());
        	}
        }
	}
}
