/*
 * Draws a vertical picker from a WheelViewAdapter by reusing one item view, placed around the
 * centered current item and shifted by scrollingOffset. Touch moves go to doScroll, which adds to
 * the offset, moves currentItem once the offset passes half an item and notifies listeners through
 * changeCurrentItem. On release, a fast swipe starts a Scroller fling and a slow one calls
 * justify. The scrollStep runnable on the main handler advances both and settles the offset back
 * to zero. The item height is measured once and cached until the adapter changes.
 */
package com.torravo.framework.ui.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：当前项居中显示，上下各显示若干相邻项。
 * 拖动或快速滑动改变当前项，每次当前项改变都会通知 OnWheelChangedListener。
 */
public class WheelView extends View {

	/** 可见项数（高度为 wrap_content 时） */
	private static final int VISIBLE_ITEMS = 5;
	/** 没有项目可量时的默认项高(dp) */
	private static final int DEFAULT_ITEM_HEIGHT = 36;
	/** 动画帧间隔(ms) */
	private static final int FRAME_DELAY = 16;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	/** 内容相对居中位置的偏移(px)，正数表示内容向下移 */
	private int scrollingOffset = 0;
	/**
	 * Item height in px; zero means not measured yet, and setViewAdapter clears it so
	 * getItemHeight measures again.
	 */
	private int itemHeight = 0;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/** 项目视图的父容器（只用于生成布局参数，不显示） */
	private FrameLayout itemsParent;
	/** 绘制时复用的项目视图 */
	private View cachedItem;

	private Scroller scroller;
	/**
	 * The scroller position already applied. scrollStep passes only the difference to doScroll, so
	 * this is reset to 0 before every scroll that starts at 0.
	 */
	private int lastScrollerY;
	private VelocityTracker velocityTracker;
	private float lastTouchY;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	/**
	 * Frames are posted to the main looper, the same thread that handles touch and drawing.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private Paint linePaint;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	/**
	 * One animation frame: it applies the scroller's change since the last frame and reposts
	 * itself every FRAME_DELAY ms while the scroller runs. If it ends between items, justify
	 * starts the settle scroll, which runs through this same runnable.
	 */
	private Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollerY;
			lastScrollerY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (more && !scroller.isFinished()) {
				handler.postDelayed(this, FRAME_DELAY);
			} else if (scrollingOffset != 0) {
				justify();
			}
		}
	};

	/**
	 * Only this two-argument constructor exists. Both fade drawables share one color array, so
	 * each runs from its first color at the outer edge to the second next to the center row.
	 */
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsParent = new FrameLayout(context);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();

		float density = getResources().getDisplayMetrics().density;
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(0xFFCCCCCC);
		// At least 1 px, so the lines stay visible at densities below 1.
		linePaint.setStrokeWidth(Math.max(1, density));
		int[] fade = new int[] { 0xEEFFFFFF, 0x00FFFFFF };
		topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, fade);
		bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, fade);
	}

	/**
	 * 设置适配器。不通知监听器，当前项索引保持不变，直到下一次 setCurrentItem。
	 */
	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		// The cached view may come from another layout, so it is dropped together with the
		// measured height and offset.
		this.viewAdapter = viewAdapter;
		stopScrolling();
		scrollingOffset = 0;
		itemHeight = 0;
		cachedItem = null;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项。索引无效（没有项目或越界）时忽略；索引改变时通知监听器。
	 */
	public void setCurrentItem(int index) {
		if (getItemsCount() == 0 || index < 0 || index >= getItemsCount()) {
			return;
		}
		// A running fling is stopped first; otherwise its next frame would move the wheel off the
		// index just set.
		stopScrolling();
		scrollingOffset = 0;
		changeCurrentItem(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	/**
	 * Listeners run only on a real change. Looping over a copy lets a listener add listeners
	 * during the callback without a ConcurrentModificationException.
	 */
	private void changeCurrentItem(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/**
	 * 项高：取第一个项目视图的自然高度
	 */
	private int getItemHeight() {
		if (itemHeight > 0) {
			return itemHeight;
		}
		// With no items, the empty item (index -1) is measured instead.
		View item = getItemView(getItemsCount() > 0 ? 0 : -1);
		if (item != null) {
			item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = item.getMeasuredHeight();
		}
		if (itemHeight <= 0) {
			// This is the fallback when there is no adapter or the item measures zero: 36 dp is
			// 108 px at density 3.
			itemHeight = (int) (DEFAULT_ITEM_HEIGHT * getResources().getDisplayMetrics().density);
		}
		return itemHeight;
	}

	/**
	 * 取索引对应的项目视图（复用同一个视图），index 为 -1 时取空项
	 */
	private View getItemView(int index) {
		// Each call refills the one cachedItem, so a view returned earlier changes on the next
		// call. A null result keeps the previous cached view.
		if (viewAdapter == null) {
			return null;
		}
		View view = index < 0 ? viewAdapter.getEmptyItem(cachedItem, itemsParent)
				: viewAdapter.getItem(index, cachedItem, itemsParent);
		if (view != null) {
			cachedItem = view;
		}
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unless the width is exact, every item is measured to find the widest, padding is added,
		// and AT_MOST caps the result. The height asks for five rows, e.g. 5 × 108 px plus
		// padding.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int widest = 0;
			for (int i = 0; i < getItemsCount(); i++) {
				View item = getItemView(i);
				if (item != null) {
					item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					widest = Math.max(widest, item.getMeasuredWidth());
				}
			}
			widest = Math.max(widest + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
			width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(widest, width) : widest;
		}
		int height = resolveSize(getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getItemHeight();
		// With a height of 540 and rows of 108, the center row starts at 216, and row i is drawn
		// at 216 + (i - currentItem) × 108 + scrollingOffset.
		int centerTop = (getHeight() - h) / 2;
		int count = getItemsCount();
		if (count > 0 && width > 0) {
			// Only rows that can show are drawn, plus two spare on each side for the offset: 540 /
			// 108 / 2 + 2 = 4 rows either side, clipped to the index range.
			int around = getHeight() / h / 2 + 2;
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
			for (int i = Math.max(0, currentItem - around); i <= Math.min(count - 1, currentItem + around); i++) {
				View item = getItemView(i);
				if (item == null) {
					continue;
				}
				// The shared view is measured and laid out to the row size before every draw, and
				// the canvas is moved instead of the view.
				item.measure(widthSpec, heightSpec);
				item.layout(0, 0, width, h);
				canvas.save();
				canvas.translate(getPaddingLeft(), centerTop + (i - currentItem) * h + scrollingOffset);
				item.draw(canvas);
				canvas.restore();
			}
		}
		// 当前项上下的分隔线与上下渐隐
		canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
		canvas.drawLine(0, centerTop + h, getWidth(), centerTop + h, linePaint);
		// The fades are drawn after the items so they cover the rows outside the center.
		topShadow.setBounds(0, 0, getWidth(), centerTop);
		topShadow.draw(canvas);
		bottomShadow.setBounds(0, centerTop + h, getWidth(), getHeight());
		bottomShadow.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch go to other views.
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		// One tracker lasts from the first event until UP or CANCEL recycles it.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any fling or settle, so the wheel holds under the finger.
			stopScrolling();
			lastTouchY = event.getY();
			// 竖直拖动归滚轮所有，不让外层的 ScrollView 抢走
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are truncated to whole pixels, and lastTouchY advances only by delta, so
			// fractions carry over: moves of 0.6 and 0.6 give 0, then 1.
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				lastTouchY += delta;
				doScroll(delta);
			}
			break;
		case MotionEvent.ACTION_UP:
			// The velocity is in px per second, capped at the system maximum.
			velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
			int velocity = (int) velocityTracker.getYVelocity();
			if (Math.abs(velocity) > minFlingVelocity) {
				lastScrollerY = 0;
				// The range is effectively unbounded; doScroll stops the fling at the first or
				// last item.
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				handler.post(scrollStep);
			} else {
				justify();
			}
			releaseTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture does not fling; it only settles.
			justify();
			releaseTracker();
			break;
		}
		// Taking every event keeps the MOVE and UP events of this gesture coming here.
		return true;
	}

	private void releaseTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * 内容移动 delta 像素；离中线最近的项成为当前项，到两端时停止
	 */
	private void doScroll(int delta) {
		// Example with h = 108 and currentItem 3 of 10: an offset of 60 rounds to 1 step, so item
		// 2 becomes current and the offset becomes 60 - 108 = -48. The content stays where it was
		// on screen.
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int h = getItemHeight();
		scrollingOffset += delta;
		int steps = Math.round((float) scrollingOffset / h);
		int target = Math.max(0, Math.min(count - 1, currentItem - steps));
		scrollingOffset -= (currentItem - target) * h;
		// The content cannot pass the first or last item: the offset clamps to 0 and a fling stops
		// there.
		if ((target == 0 && scrollingOffset > 0) || (target == count - 1 && scrollingOffset < 0)) {
			scrollingOffset = 0;
			if (!scroller.isFinished()) {
				scroller.forceFinished(true);
			}
		}
		changeCurrentItem(target);
		invalidate();
	}

	/**
	 * 把当前项滚回正中
	 */
	private void justify() {
		// Pending frames are removed so that only one frame chain runs. Scrolling from 0 to
		// -scrollingOffset over 200 ms makes the frame deltas add up to exactly cancel the offset.
		handler.removeCallbacks(scrollStep);
		if (scrollingOffset == 0) {
			return;
		}
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, -scrollingOffset, 200);
		handler.post(scrollStep);
	}

	private void stopScrolling() {
		handler.removeCallbacks(scrollStep);
		scroller.forceFinished(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pending frames hold this view through the handler. Clearing them and the offset means a
		// reattached wheel draws centered.
		stopScrolling();
		scrollingOffset = 0;
	}
}
