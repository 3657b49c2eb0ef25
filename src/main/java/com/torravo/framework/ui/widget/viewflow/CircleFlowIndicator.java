package com.torravo.framework.ui.widget.viewflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torravo.framework.R;

/**
 * 圆点指示器：每页一个圆点，当前页的圆点随滚动移动。
 * 属性(R.styleable.CircleFlowIndicator)：activeColor、inactiveColor、radius、activeRadius、
 * circleSeparation(圆心间距)、activeType/inactiveType(stroke 或 fill)、centered(居中)、
 * fadeOut(停止滚动多少毫秒后隐藏，0 为不隐藏)。
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private static final int STYLE_STROKE = 0;
	private static final int STYLE_FILL = 1;

	private float radius;
	private float activeRadius;
	private float circleSeparation;
	private boolean centered;
	private int fadeOut;

	private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewFlow viewFlow;
	private int currentScroll = 0;

	private Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			setVisibility(INVISIBLE);
		}
	};

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		int activeColor = a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF);
		int inactiveColor = a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x88FFFFFF);
		radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		activeRadius = a.getDimension(R.styleable.CircleFlowIndicator_activeRadius, radius);
		circleSeparation = a.getDimension(R.styleable.CircleFlowIndicator_circleSeparation,
				2 * Math.max(radius, activeRadius) + radius);
		centered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
		fadeOut = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
		int activeType = a.getInt(R.styleable.CircleFlowIndicator_activeType, STYLE_FILL);
		int inactiveType = a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE);
		a.recycle();

		setupPaint(activePaint, activeColor, activeType, density);
		setupPaint(inactivePaint, inactiveColor, inactiveType, density);
	}

	private void setupPaint(Paint paint, int color, int type, float density) {
		paint.setColor(color);
		if (type == STYLE_STROKE) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1, density));
		} else {
			paint.setStyle(Paint.Style.FILL);
		}
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		requestLayout();
		invalidate();
	}

	@Override
	public void onScrolled(int h, int v, int oldh, int oldv) {
		currentScroll = h;
		showForAWhile();
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		// 页数可能已变，重新量尺寸
		requestLayout();
		invalidate();
	}

	private void showForAWhile() {
		if (fadeOut <= 0) {
			return;
		}
		setVisibility(VISIBLE);
		removeCallbacks(hideTask);
		postDelayed(hideTask, fadeOut);
	}

	private int getPageCount() {
		return viewFlow == null ? 0 : viewFlow.getCount();
	}

	private float getMaxRadius() {
		return Math.max(radius, activeRadius);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		float maxRadius = getMaxRadius();
		int contentWidth = count == 0 ? 0 : (int) Math.ceil(2 * maxRadius + (count - 1) * circleSeparation);
		int contentHeight = (int) Math.ceil(2 * maxRadius);
		setMeasuredDimension(
				resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float maxRadius = getMaxRadius();
		float left = getPaddingLeft() + maxRadius;
		if (centered) {
			float contentWidth = 2 * maxRadius + (count - 1) * circleSeparation;
			left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2 + maxRadius;
		}
		float cy = getPaddingTop() + maxRadius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * circleSeparation, cy, radius, inactivePaint);
		}
		// 当前圆点按滚动位置平移，翻页时平滑移动
		int flowWidth = viewFlow.getWidth();
		float page = flowWidth > 0 ? currentScroll / (float) flowWidth : viewFlow.getSelectedItemPosition();
		page = Math.max(0, Math.min(count - 1, page));
		canvas.drawCircle(left + page * circleSeparation, cy, activeRadius, activePaint);
	}
}
