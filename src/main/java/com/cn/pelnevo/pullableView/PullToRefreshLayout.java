/*
 * Stacks a header, a content view and a footer, and onLayout shifts all three by pullDownY +
 * pullUpY. dispatchTouchEvent turns drags at the top or bottom of the content into half-speed
 * pulls and cancels the content's own gesture once a pull starts. On release past the header or
 * footer height, it enters REFRESHING or LOADING and calls MyListener. refreshFinish and
 * loadmoreFinish show the result, and one second later finishRunnable sets DONE. springBack then
 * eases the offsets back every 16 ms until INIT. The state field decides both the header and
 * footer icons and texts and where springBack stops.
 */
package com.cn.pelnevo.pullableView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cn.pelnevo.activity.R;

/**
 * 下拉刷新, 上拉加载更多的布局.<BR>
 * 子视图依次为: 刷新头部(refresh_head, id为head_view), 内容视图(如ListView), 加载底部(load_more, id为loadmore_view).
 * 内容在顶部时向下拉过头部的高度后松开, 回调MyListener.onRefresh; 在底部时向上拉过底部的高度后松开, 回调onLoadMore.
 * 完成后调用refreshFinish / loadmoreFinish 显示结果, 稍后自动收起.
 */
public class PullToRefreshLayout extends RelativeLayout {

	// 状态
	private static final int INIT = 0;// 初始状态
	private static final int RELEASE_TO_REFRESH = 1;// 释放刷新
	private static final int REFRESHING = 2;// 正在刷新
	private static final int RELEASE_TO_LOAD = 3;// 释放加载
	private static final int LOADING = 4;// 正在加载
	/**
	 * The result text stays on screen while the views slide back.
	 */
	private static final int DONE = 5;// 操作完毕, 等待收起

	// 刷新/加载的结果
	private static final int SUCCEED = 0;

	private static final long RESULT_SHOW_TIME = 1000;// 结果显示的时间
	private static final long FRAME_TIME = 16;// 回弹动画每帧的间隔

	/**
	 * Changed only through changeState, because each state also updates the header and footer
	 * views.
	 */
	private int state = INIT;
	private MyListener listener;

	/**
	 * Only one of pullDownY and pullUpY is normally non-zero: a new downward pull starts only
	 * while pullUpY is 0, and an existing upward pull is continued until it returns to 0.
	 */
	private float pullDownY = 0;// 下拉的距离
	private float pullUpY = 0;// 上拉的距离, 为负值
	private float refreshDist = 0;// 释放刷新的距离, 即头部的高度
	private float loadmoreDist = 0;// 释放加载的距离, 即底部的高度

	private float downY;
	private float lastY;
	/**
	 * The finger must move at least this far from downY before any pull starts.
	 */
	private final int touchSlop;
	/**
	 * While this is true, hide does not start springBack. The ACTION_UP or ACTION_CANCEL that
	 * clears it calls hide again.
	 */
	private boolean touching = false;// 手指是否按在屏幕上
	private boolean pulling = false;// 本次手势是否在拉动头部或底部
	private boolean skipMove = false;// 多点触控后跳过一次移动, 避免跳动

	// 刷新头部
	private View headView;
	private View pullView;
	private View refreshingView;
	private ImageView refreshStateImageView;
	private TextView refreshStateTextView;
	// 内容
	private View contentView;
	// 加载底部
	private View loadmoreView;
	private View pullUpView;
	private View loadingView;
	private ImageView loadStateImageView;
	private TextView loadStateTextView;

	/**
	 * 回弹: 每帧移动剩余距离的三分之一, 直到头部/底部回到当前状态应停的位置
	 */
	private final Runnable springBack = new Runnable() {

		@Override
		public void run() {
			// While REFRESHING the header is held fully open at refreshDist, and while LOADING the
			// footer is held open at -loadmoreDist.
			float downTarget = state == REFRESHING ? refreshDist : 0;
			float upTarget = state == LOADING ? -loadmoreDist : 0;
			pullDownY = approach(pullDownY, downTarget);
			pullUpY = approach(pullUpY, upTarget);
			// Pulling 90 toward 0 gives 60, 40, 26.7, 17.8, … 1.04, and the next step, 0.69, snaps
			// to 0, so one pull ends after about a dozen frames.
			if (pullDownY != downTarget || pullUpY != upTarget) {
				postDelayed(this, FRAME_TIME);
			} else if (pullDownY == 0 && pullUpY == 0 && state != REFRESHING && state != LOADING) {
				changeState(INIT);
			}
			// Each frame re-lays the children at the new offset.
			requestLayout();
		}
	};

	/**
	 * 结果显示一段时间后收起
	 */
	private final Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			changeState(DONE);
			hide();
		}
	};

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(MyListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		headView = findViewById(R.id.head_view);
		loadmoreView = findViewById(R.id.loadmore_view);
		// Any child that is neither the header nor the footer can become the content view, and if
		// there are several, the last one wins.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headView && child != loadmoreView) {
				contentView = child;
			}
		}
		pullView = headView.findViewById(R.id.pull_icon);
		refreshingView = headView.findViewById(R.id.refreshing_icon);
		refreshStateImageView = headView.findViewById(R.id.state_iv);
		refreshStateTextView = headView.findViewById(R.id.state_tv);
		pullUpView = loadmoreView.findViewById(R.id.pullup_icon);
		loadingView = loadmoreView.findViewById(R.id.loading_icon);
		loadStateImageView = loadmoreView.findViewById(R.id.loadstate_iv);
		loadStateTextView = loadmoreView.findViewById(R.id.loadstate_tv);
		// INIT touches every header and footer view, so all the ids looked up above must exist in
		// the layout.
		changeState(INIT);
	}

	/**
	 * 刷新完成后调用, 显示结果后收起头部
	 * 
	 * @param refreshResult
	 *            0 成功, 1 失败
	 */
	public void refreshFinish(int refreshResult) {
		// Callers report both results after every request; only a running refresh is finished.
		if (state != REFRESHING) {
			// Calls outside a refresh are ignored, for example after the refresh state has already
			// ended.
			return;
		}
		refreshingView.clearAnimation();
		refreshingView.setVisibility(View.GONE);
		refreshStateImageView.setVisibility(View.VISIBLE);
		// Any value other than 0 is shown as a failure.
		if (refreshResult == SUCCEED) {
			refreshStateTextView.setText(R.string.refresh_succeed);
			refreshStateImageView.setImageResource(R.drawable.refresh_succeed);
		} else {
			refreshStateTextView.setText(R.string.refresh_fail);
			refreshStateImageView.setImageResource(R.drawable.refresh_failed);
		}
		// Cancelling first keeps repeated finish calls from queueing two collapses.
		removeCallbacks(finishRunnable);
		postDelayed(finishRunnable, RESULT_SHOW_TIME);
	}

	/**
	 * 加载完成后调用, 显示结果后收起底部
	 * 
	 * @param loadResult
	 *            0 成功, 1 失败
	 * @param hasMore
	 *            本次是否加载到了数据, 没有时提示没有更多
	 */
	public void loadmoreFinish(int loadResult, boolean hasMore) {
		if (state != LOADING) {
			return;
		}
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadStateImageView.setVisibility(View.VISIBLE);
		if (loadResult == SUCCEED) {
			loadStateTextView.setText(hasMore ? R.string.load_succeed : R.string.load_succeed_nodata);
			loadStateImageView.setImageResource(R.drawable.load_succeed);
		} else {
			loadStateTextView.setText(R.string.load_fail);
			loadStateImageView.setImageResource(R.drawable.load_failed);
		}
		removeCallbacks(finishRunnable);
		postDelayed(finishRunnable, RESULT_SHOW_TIME);
	}

	/**
	 * Apart from INIT, each state only adjusts the views it needs, so a change between pull states
	 * has to pass through INIT to undo the arrow rotation.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			refreshStateImageView.setVisibility(View.GONE);
			refreshStateTextView.setText(R.string.pull_to_refresh);
			refreshingView.clearAnimation();
			refreshingView.setVisibility(View.GONE);
			pullView.setRotation(0);
			pullView.setVisibility(View.VISIBLE);
			loadStateImageView.setVisibility(View.GONE);
			loadStateTextView.setText(R.string.pullup_to_load);
			loadingView.clearAnimation();
			loadingView.setVisibility(View.GONE);
			pullUpView.setRotation(0);
			pullUpView.setVisibility(View.VISIBLE);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateTextView.setText(R.string.release_to_refresh);
			pullView.setRotation(180);
			break;
		case REFRESHING:
			pullView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshingView.startAnimation(rotating());
			refreshStateTextView.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateTextView.setText(R.string.release_to_load);
			pullUpView.setRotation(180);
			break;
		case LOADING:
			pullUpView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.startAnimation(rotating());
			loadStateTextView.setText(R.string.loading);
			break;
		case DONE:
			// 保持结果的显示, 收起后回到INIT
			break;
		}
	}

	/**
	 * 拉动中根据距离切换 释放刷新/释放加载/初始 状态
	 */
	private void updateStateByDistance() {
		// A pull made during a refresh or load cannot change the state.
		if (state == REFRESHING || state == LOADING) {
			return;
		}
		int target = INIT;
		// With a 60 px header, a pull of 60 or more selects RELEASE_TO_REFRESH, and a pull back
		// below 60 returns to INIT.
		if (pullDownY > 0 && pullDownY >= refreshDist) {
			target = RELEASE_TO_REFRESH;
		} else if (pullUpY < 0 && -pullUpY >= loadmoreDist) {
			target = RELEASE_TO_LOAD;
		}
		if (target != state) {
			// Resetting to INIT first clears the rotated arrow of the state being left.
			if (state != INIT) {
				changeState(INIT);
			}
			changeState(target);
		}
	}

	private void hide() {
		removeCallbacks(springBack);
		// While the finger is down no spring-back starts, and the later ACTION_UP or ACTION_CANCEL
		// calls hide again.
		if (!touching) {
			post(springBack);
		}
	}

	/**
	 * Moves a third of the way toward target and snaps once within 1 px, for example 1.2 toward 0
	 * gives 0.8, which returns 0.
	 */
	private static float approach(float value, float target) {
		float next = value + (target - value) / 3;
		return Math.abs(target - next) < 1 ? target : next;
	}

	private static Animation rotating() {
		// The icon turns around its own centre once every 1.5 s and repeats until clearAnimation
		// is called.
		RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(1500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator());
		return animation;
	}

	/**
	 * 内容是否在顶部, 可以下拉: AbsListView为空或第一项完整显示; 其他视图不能再向上滚动
	 */
	private boolean contentAtTop() {
		if (contentView instanceof AbsListView) {
			AbsListView list = (AbsListView) contentView;
			// The first item counts as fully shown when its top is not above the list's top
			// padding.
			return list.getCount() == 0 || (list.getFirstVisiblePosition() == 0
					&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop()));
		}
		// canScrollVertically(-1) being false means the view cannot scroll further up.
		return !contentView.canScrollVertically(-1);
	}

	/**
	 * 内容是否在底部, 可以上拉: AbsListView为空或最后一项完整显示; 其他视图不能再向下滚动
	 */
	private boolean contentAtBottom() {
		if (contentView instanceof AbsListView) {
			AbsListView list = (AbsListView) contentView;
			// The last item counts as fully shown when its bottom is not below the list's bottom
			// padding.
			return list.getCount() == 0 || (list.getLastVisiblePosition() == list.getCount() - 1
					&& (list.getChildCount() == 0 || list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight()
							- list.getPaddingBottom()));
		}
		return !contentView.canScrollVertically(1);
	}

	/**
	 * 处理拉动. 开始拉动后内容视图收到一次ACTION_CANCEL, 本次手势的其余事件不再分发给它, 以免触发点击或滚动.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			touching = true;
			pulling = false;
			skipMove = false;
			// Stopping the spring-back lets the finger take over at the current offset.
			removeCallbacks(springBack);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// getY reads pointer index 0, which can change to another finger. The next move only
			// resynchronises lastY so the header does not jump.
			skipMove = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (skipMove) {
				skipMove = false;
				lastY = ev.getY();
				break;
			}
			// Small moves stay with the content until the slop is passed. Once pulling has
			// started, this check is skipped.
			if (!pulling && Math.abs(ev.getY() - downY) < touchSlop) {
				break;
			}
			// 拉动阻力: 头部/底部移动手指距离的一半
			float dy = (ev.getY() - lastY) / 2;
			lastY = ev.getY();
			boolean moved = false;
			// An open header keeps following the finger in both directions. A new downward pull
			// needs the footer closed, no load in progress and the content at its top.
			if (pullDownY > 0 || (dy > 0 && pullUpY == 0 && state != LOADING && contentAtTop())) {
				// The offset is clamped between 0 and this layout's height.
				pullDownY = Math.max(0, Math.min(pullDownY + dy, getMeasuredHeight()));
				moved = true;
			} else if (pullUpY < 0 || (dy < 0 && state != REFRESHING && contentAtBottom())) {
				pullUpY = Math.min(0, Math.max(pullUpY + dy, -getMeasuredHeight()));
				moved = true;
			}
			if (moved) {
				if (!pulling) {
					pulling = true;
					// The content gets a copy of the event turned into ACTION_CANCEL so it ends
					// its own press or scroll. Later events are withheld because pulling is now
					// true.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				updateStateByDistance();
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			touching = false;
			// Releasing short of the threshold triggers nothing, and hide just springs the views
			// back.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (listener != null) {
					listener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				if (listener != null) {
					listener.onLoadMore(this);
				}
			}
			hide();
			break;
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			hide();
			break;
		}
		// Once a pull starts, the rest of the gesture, including ACTION_UP, never reaches the
		// content.
		if (!pulling) {
			super.dispatchTouchEvent(ev);
		}
		// 总是消费事件, 以便收到整个手势(内容为空时也能拉动)
		return true;
	}

	/**
	 * 头部在内容之上, 底部在内容之下, 三者一起按拉动的距离移动
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The thresholds are re-read from the measured heights on every layout, so they follow
		// size changes.
		refreshDist = headView.getMeasuredHeight();
		loadmoreDist = loadmoreView.getMeasuredHeight();
		int left = getPaddingLeft();
		// With pullDownY 60 and no padding, the content top sits at 60 and the header fills 0..60.
		int top = getPaddingTop() + (int) (pullDownY + pullUpY);
		headView.layout(left, top - headView.getMeasuredHeight(), left + headView.getMeasuredWidth(), top);
		int contentBottom = top + contentView.getMeasuredHeight();
		contentView.layout(left, top, left + contentView.getMeasuredWidth(), contentBottom);
		loadmoreView.layout(left, contentBottom, left + loadmoreView.getMeasuredWidth(),
				contentBottom + loadmoreView.getMeasuredHeight());
	}
}
