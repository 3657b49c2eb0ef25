/*
 * Runs a swipeable first-launch guide: an ImageSwitcher shows the drawables in guideImgs one at a
 * time, a row of dots mirrors the current page, and the button is shown only on the last page. The
 * touch listener compares the X coordinates of press and release to move the shared index mIndex,
 * then refreshes the dots and the button from it. Swiping left past the last image or tapping the
 * button calls goHome, which stores GuideFirstLoad as "false", starts MainActivity and finishes
 * the current activity.
 */
package com.torravo.jpcf.goldkitchen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;

/**
 * 引导页
 */
public class GuideFragment extends BaseFragment implements ViewSwitcher.ViewFactory {

	private ImageSwitcher imageSwitcher;
	private TextView btn_guide;
	private View rootView;
	/**
	 * Array order is page order; its length bounds mIndex and sets how many dots initDots creates.
	 */
	private int[] guideImgs = { R.drawable.guide1,
			R.drawable.guide2, R.drawable.guide3 };
	/**
	 * Stays within 0 to guideImgs.length - 1, except when a left swipe on the last page makes it
	 * equal the length just before goHome.
	 */
	private int mIndex = 0;
	private int downX;// 按下时x坐标
	private ImageView[] dots;
	private LinearLayout guide_dots;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.guide_image_switcher, container,
				false);

		btn_guide = (TextView) rootView.findViewById(R.id.btn_guide);
		guide_dots = (LinearLayout) rootView.findViewById(R.id.guide_dots);
		btn_guide.setText("开启幸福体验");
		btn_guide.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				goHome();
			}
		});

		imageSwitcher = (ImageSwitcher) rootView
				.findViewById(R.id.image_switcher);
		// 设置进入动画
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(context,
				android.R.anim.fade_in));
		// 设置退出动画
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context,
				android.R.anim.fade_out));
		// 添加ImageSwitcher的内容
		imageSwitcher.setFactory(this);
		// The in and out animations are swapped per swipe direction, so the fade animations set
		// above are replaced after the first accepted swipe.
		imageSwitcher.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) { // 获取触摸动作，具体如下：
				case MotionEvent.ACTION_DOWN: // 按下
					// 将父控件解除对触屏拦截
					view.getParent().requestDisallowInterceptTouchEvent(true);
					// 记录按下的坐标-X轴
					downX = (int) event.getX();
					// Consuming the press is what lets the matching ACTION_UP reach this listener.
					ret = true;
					break;
				// A move must exceed 100 px: with downX 300 and upX 150, downX - upX is 150, so
				// the next image shows; a move of 100 px or less changes no image, though the dots
				// and button below are still refreshed.
				case MotionEvent.ACTION_UP: // 松开
					// 记录松开的坐标-X轴
					int upX = (int) event.getX();
					// 判断用户手势意向，向左滑动切换下一张图片，右滑切换上一张图片
					if (upX - downX > 100) {
						// 切换到上一张图片
						mIndex--;

						// 边界检查
						if (mIndex < 0) {
							// On the first image a right swipe leaves the index at 0 and the image
							// unchanged.
							mIndex = 0;
						} else {

							imageSwitcher.setInAnimation(AnimationUtils
									.loadAnimation(context,
											R.anim.slide_in_left));
							// 设置退出动画
							imageSwitcher.setOutAnimation(AnimationUtils
									.loadAnimation(context,
											R.anim.slide_out_right));
							imageSwitcher.setImageResource(guideImgs[mIndex]);
						}

					} else if (downX - upX > 100) {
						// 切换到下一张图片
						mIndex++;
						if (mIndex == guideImgs.length) {// 到最后一项是进入系统
							// On the last page mIndex now equals the length, so the guide is left
							// at once and the dot and button updates below are skipped.
							goHome();
							return true;
						} else {
							imageSwitcher.setInAnimation(AnimationUtils
									.loadAnimation(context,
											R.anim.slide_in_right));
							// 设置退出动画
							imageSwitcher.setOutAnimation(AnimationUtils
									.loadAnimation(context,
											R.anim.slide_out_left));

							imageSwitcher.setImageResource(guideImgs[mIndex]);
						}

					}
					// Runs after every release, including short moves that did not change the
					// page.
					switchDot();
					// With three images the button is visible only when mIndex is 2.
					btn_guide
							.setVisibility(mIndex == guideImgs.length - 1 ? View.VISIBLE
									: View.GONE);

					ret = true;
					break;
				}
				return ret;
			}
		});

		// 为ImageSwitcher设置显示的ImageView
		imageSwitcher.setImageResource(guideImgs[mIndex]);
		// Called after mIndex is set so the dot for the starting page is created enabled.
		initDots();
		return rootView;
	}

	/**
	 * Supplies the switcher's child views after setFactory; each is a full-size, stretched
	 * ImageView on the welcome background colour.
	 */
	@Override
	public View makeView() {

		ImageView i = new ImageView(context);
		i.setScaleType(ImageView.ScaleType.FIT_XY);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		i.setBackgroundColor(context.getResources().getColor(R.color.welcome_bg));
		return i;
	}
	private void initDots() {

		// Clearing first keeps a second onCreateView from stacking another row of dots.
		guide_dots.removeAllViews();
		dots = new ImageView[guideImgs.length];
		// Ten density-scaled units: at a density of 2.0 each dot is 20 px square.
		int size = (int) (10 * RuntimeContext.density);
		for (int i = 0; i < guideImgs.length; i++) {
			ImageView dot = new ImageView(context);
			dot.setBackgroundResource(R.drawable.dot);
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
					size, size);
			// These margins are raw pixels and are not scaled by density.
			lp.setMargins(5, 5, 5, 5);
			dot.setLayoutParams(lp);
			// Only the dot at mIndex is enabled, which marks the current page.
			dot.setEnabled(i == mIndex);
			dots[i] = dot;
			guide_dots.addView(dot);
		}
	}

	private void switchDot() {
		for (int i = 0; i < dots.length; i++) {
			// Re-marks every dot from mIndex so exactly one stays enabled.
			dots[i].setEnabled(i == mIndex);
		}
	}


	private void goHome() {
		GKUtils.setStringValue(RuntimeContext.appContext,
				"GuideFirstLoad", "false");
		Intent intent = new Intent(context, MainActivity.class);
		context.startActivity(intent);
		context.finish();
	}
}
