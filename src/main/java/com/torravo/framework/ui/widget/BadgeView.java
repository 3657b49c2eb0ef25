/*
 * badge swaps the target out of its parent for a BadgeFrame that holds the target and a bubble
 * pinned top-right. Later calls for the same target reuse that frame's badge. badgeValue sets the
 * shown number and hides the bubble at zero. It also plays a short scale bump when an add raises
 * the count.
 */
package com.torravo.framework.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：在目标视图右上角显示数量的红色气泡，数量为 0 时隐藏（仍占位置，
 * 以便取得其窗口坐标）。
 * 目标视图在其父布局中被一个同位置、同布局参数的 FrameLayout 包住，目标保留自己的 id 和监听器。
 */
public class BadgeView extends TextView {

	/** 超过此值显示 "99+" */
	private static final int MAX_SHOWN = 99;

	private int count = 0;

	public BadgeView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(0xFFE53935);
		// A 9dp radius is half the 18dp minimum height, so at that height the ends are fully
		// round; at density 2 these become 18px and 36px.
		bubble.setCornerRadius(9 * density);
		setBackground(bubble);
		setTextColor(0xFFFFFFFF);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (18 * density));
		setMinHeight((int) (18 * density));
		int padding = (int) (5 * density);
		setPadding(padding, 0, padding, 0);
		setIncludeFontPadding(false);
		setVisibility(INVISIBLE);
	}

	/**
	 * 给目标视图加角标；同一目标再次调用时返回已有的角标
	 */
	public static BadgeView badge(Context context, View target) {
		ViewParent parent = target.getParent();
		if (parent instanceof BadgeFrame) {
			return ((BadgeFrame) parent).badgeView;
		}
		BadgeView badgeView = new BadgeView(context);
		// A target with no ViewGroup parent, such as one not yet attached, gets a badge that is
		// returned without being placed anywhere.
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			// The index and layout params are read before removal, so the frame takes the target's
			// exact slot and sizing in the parent.
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			group.removeView(target);

			BadgeFrame frame = new BadgeFrame(context, badgeView);
			// Inside the frame the target fills it, so the frame's size comes from the target's
			// original params.
			frame.addView(target, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			frame.addView(badgeView, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT));
			if (params != null) {
				group.addView(frame, index, params);
			} else {
				group.addView(frame, index);
			}
		}
		return badgeView;
	}

	/**
	 * 设置显示的数量
	 *
	 * @param count 购物车商品总数，null 按 0
	 * @param isAdd 是否为增加后的刷新：数量变大时角标跳一下
	 * @return this
	 */
	public BadgeView badgeValue(Integer count, boolean isAdd) {
		int value = count == null ? 0 : Math.max(0, count);
		// This is compared before count is overwritten: with an old count of 3, a new value of 4
		// sets grew, while 3 or 2 does not.
		boolean grew = value > this.count;
		this.count = value;
		if (value == 0) {
			setText("");
			setVisibility(INVISIBLE);
			return this;
		}
		// Example: 120 shows 99+, and 7 shows 7.
		setText(value > MAX_SHOWN ? MAX_SHOWN + "+" : String.valueOf(value));
		setVisibility(VISIBLE);
		if (isAdd && grew) {
			// Scales to 1.4x about the centre over 150ms, then the reversed repeat shrinks it
			// back, about 300ms in all.
			ScaleAnimation bump = new ScaleAnimation(1f, 1.4f, 1f, 1.4f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			bump.setDuration(150);
			bump.setRepeatCount(1);
			bump.setRepeatMode(ScaleAnimation.REVERSE);
			startAnimation(bump);
		}
		return this;
	}

	/**
	 * 包住目标视图和角标的容器
	 */
	private static class BadgeFrame extends FrameLayout {
		private final BadgeView badgeView;

		BadgeFrame(Context context, BadgeView badgeView) {
			super(context);
			this.badgeView = badgeView;
		}
	}
}
