/*
 * Draws a gray ring with an orange arc whose meaning depends on the mode. In Networking_status a
 * 90-degree arc rotates, in Download_Status the arc covers the progress percentage, and in
 * Suspended_state the same arc is drawn plus two pause bars. The rotation is driven by the shared
 * CircleProgressObservable, and the view subscribes only while it is in networking mode and shown
 * in a visible window. It unsubscribes otherwise and when detached. progress and startAngle are
 * written from other threads and trigger redraws through postInvalidate.
 */
package com.cn.pelnevo.custom_control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cn.pelnevo.activity.R;

import java.util.Observable;
import java.util.Observer;

/**
 * 书籍下载状态的圆环进度控件<BR>
 * 等待网络时是一段转动的圆弧(随CircleProgressObservable的节拍前进), 下载时是进度圆弧, 暂停时是暂停标记.
 */
public class CircleProgressBar extends View implements Observer {

	public enum ShowViewTypeEnum {
		// 联网中(转动的圆弧)
		Networking_status,
		// 下载中(进度圆弧)
		Download_Status,
		// 暂停(两道竖线)
		Suspended_state
	}

	private ShowViewTypeEnum showViewTypeEnum = ShowViewTypeEnum.Networking_status;
	// 下载进度 0..100, 可能由下载线程写入
	private volatile int progress;
	// 联网状态下圆弧的起始角度, 由计时器线程推进
	private volatile int startAngle;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private final int ringColor;
	private final int progressColor;

	/**
	 * Both colours are read once, so a theme change needs a new view.
	 */
	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		ringColor = context.getResources().getColor(R.color.gray);
		progressColor = context.getResources().getColor(R.color.orange);
	}

	/**
	 * It calls invalidate, so it must run on the UI thread. Each call re-evaluates the timer
	 * subscription for the new mode.
	 */
	public void setShowViewTypeEnum(ShowViewTypeEnum showViewTypeEnum) {
		this.showViewTypeEnum = showViewTypeEnum;
		updateObserving();
		invalidate();
	}

	/**
	 * 设置下载进度, 可在任意线程调用
	 * 
	 * @param progress
	 *            0..100
	 */
	public void setProgressNotInUiThread(int progress) {
		// Values are not clamped. For example, 150 gives a 540-degree sweep and a negative value
		// draws counter-clockwise.
		this.progress = progress;
		postInvalidate();
	}

	/**
	 * 只有在联网状态并且可见时才监听转动节拍, 其它时候取消监听.
	 */
	private void updateObserving() {
		// isShown requires this view and all its ancestors to be visible and attached.
		if (showViewTypeEnum == ShowViewTypeEnum.Networking_status && isShown()
				&& getWindowVisibility() == VISIBLE) {
			// Observable ignores an observer that is already registered.
			CircleProgressObservable.INSTANCE.addObserver(this);
		} else {
			CircleProgressObservable.INSTANCE.deleteObserver(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateObserving();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The view unsubscribes whatever the mode, so the singleton stops notifying it after
		// detach.
		CircleProgressObservable.INSTANCE.deleteObserver(this);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateObserving();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateObserving();
	}

	/**
	 * CircleProgressObservable的节拍, 在计时器线程上调用
	 */
	@Override
	public void update(Observable observable, Object data) {
		// The arc advances 9 degrees per tick, so one turn takes 40 ticks, and 351 wraps to 0.
		startAngle = (startAngle + 9) % 360;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is centred on the radius, so the ring fits the shorter side. For a 100x80
		// view: size 80, stroke 8, radius 36, outer edge 36+4 = 40.
		float size = Math.min(getWidth(), getHeight());
		float strokeWidth = size / 10;
		float radius = (size - strokeWidth) / 2;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		// 底部圆环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(ringColor);
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setColor(progressColor);
		switch (showViewTypeEnum) {
		case Networking_status:
			// Angle 0 is the three o'clock position, and arcs sweep clockwise.
			canvas.drawArc(oval, startAngle, 90, false, paint);
			break;
		case Download_Status:
			// -90 starts the arc at twelve o'clock, so progress 25 sweeps 90 degrees to three
			// o'clock.
			canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
			break;
		case Suspended_state:
			// 保留已下载的进度, 中间画暂停标记
			canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
			paint.setStyle(Paint.Style.FILL);
			// With radius 36 the bars are 9 wide and 36 tall, and they span cx-13.5..cx-4.5 and
			// cx+4.5..cx+13.5, which leaves a gap of 9.
			float barWidth = radius / 4;
			float barHalfHeight = radius / 2;
			canvas.drawRect(cx - barWidth * 1.5f, cy - barHalfHeight, cx - barWidth / 2, cy + barHalfHeight, paint);
			canvas.drawRect(cx + barWidth / 2, cy - barHalfHeight, cx + barWidth * 1.5f, cy + barHalfHeight, paint);
			break;
		default:
			break;
		}
	}
}
