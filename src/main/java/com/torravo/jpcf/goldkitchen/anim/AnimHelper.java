/*
 * Flies a copy of an ImageView's picture across an overlay layer that the activity provides. The
 * copy is used when entering or leaving a goods detail view, and for a spinning, fading shrink
 * toward a target point. Each method reads the source view's window position and size and places a
 * new ImageView at that spot in a layer from createAnimLayout. It then runs an AnimationSet on the
 * copy and passes the listener events to an optional AnimCallback. When a set ends, the overlay's
 * children are cleared; startAnim counts running sets in the activity's animNumber so that only
 * the last one to finish clears the layer.
 */
package com.torravo.jpcf.goldkitchen.anim;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.torravo.framework.ui.activity.BaseFragmentActivity;
import com.torravo.jpcf.goldkitchen.RuntimeContext;

public class AnimHelper {
	
	/**
	 * Length in milliseconds given to every part of each set, so that the scale, move, rotate and
	 * fade steps finish together.
	 */
	private static final int animDuration = 1000;
	
	/**
	 * 加入商品详情页的动画启动
	 * @param context
	 * @param imageView
	 * @param animCallback
	 */
	public static void startEnterAnimForGoodsDetail(final BaseFragmentActivity context ,ImageView imageView,final AnimCallback animCallback){
		int[] location = new int[2];
		// Window coordinates, so the copy added to the overlay starts exactly over the original
		// view.
		imageView.getLocationInWindow(location);
		
		final ViewGroup animLayout = context.createAnimLayout();
		
		// The original view is never moved; only this copy with the same drawable is animated.
		ImageView temImageView = new ImageView(context);
		temImageView.setImageDrawable(imageView.getDrawable());
		final View view = context.addViewToAnimLayout(animLayout, temImageView, location);
		
		
		// This fixed window point and the fixed 280 by 280 size below make up the box the copy
		// grows into.
		int[] endLocation = new int[]{30, 129};
		
		//get the end Bitmap size;
		int endBitWidth = 280;
		int endBitHeight = 280;
		int startWidth = imageView.getWidth();
		int startHeight = imageView.getHeight();
		
		//the ratio of end/start
		float widthRatio = ((float)endBitWidth)*1.0f/((float)startWidth);
		float heightRatio = ((float)endBitHeight)*1.0f/((float)startHeight);
		
		// The pivot is the copy's top-left corner, so the corner stays anchored while the
		// translation moves it; a source 140 wide gives widthRatio 2.0 and ends 280 wide.
		Animation mScaleAnimation = new ScaleAnimation(1.0f, widthRatio,
				1.0f, heightRatio, 
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mScaleAnimation.setDuration(animDuration);
		mScaleAnimation.setFillAfter(true);
		
		// Offset from start to target; a source at (100, 400) gives dx -70 and dy -271.
		int dx = endLocation[0] - location[0];
		int dy = endLocation[1] - location[1];
		Animation mTranslateAnimation = new TranslateAnimation(0, dx, 0, dy);
		mTranslateAnimation.setDuration(animDuration);
		
		// Passing true makes every child use the set's interpolator; setFillAfter on the set keeps
		// the final position instead of snapping back.
		AnimationSet mAnimationSet = new AnimationSet(true);
		mAnimationSet.setFillAfter(true);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mTranslateAnimation);
		
		
		mAnimationSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				if(animCallback!=null){
					animCallback.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if(animCallback!=null){
					animCallback.onAnimationRepeat(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The copy stays visible for 200 ms after the end before the overlay is emptied,
				// while the callback runs at once.
				new Handler().postDelayed(new Runnable(){
					public void run(){
						animLayout.removeAllViews();
					}
				}, 200);
				if(animCallback!=null){
					animCallback.onAnimationEnd(animation);
				}
			}
			
		});
		
		view.startAnimation(mAnimationSet);
	}
	
	/**
	 * 加入商品详情页的动画退出
	 * @param context
	 * @param imageView
	 * @param animCallback
	 */
	public static void startExitAnimForGoodsDetail(final BaseFragmentActivity context ,ImageView imageView,final AnimCallback animCallback){
		final int[] location = new int[2];
		imageView.getLocationInWindow(location);
		
		final ViewGroup animLayout = context.createAnimLayout();
		
		ImageView temImageView = new ImageView(context);
		temImageView.setImageDrawable(imageView.getDrawable());
		final View view = context.addViewToAnimLayout(animLayout, temImageView, location);
		
		int bitmapWidth = imageView.getWidth();
		int bitmapHeight = imageView.getHeight();
		
		// The same fixed point as the enter target, taken here as where the shrinking copy begins.
		int[] startLocation = new int[]{30, 129};
		
		// Shrinks to nothing around a pivot at one tenth of the copy's width and height.
		Animation mScaleAnimation = new ScaleAnimation(1.0f, 0.0f,
				1.0f, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.1f);
		mScaleAnimation.setDuration(animDuration);
		mScaleAnimation.setFillAfter(true);
		
		int dx = location[0] - startLocation[0];
		int dy = location[1] - startLocation[1];
		// The move starts a third of the view's size down and to the right; for a 300 by 300 view
		// it starts at (100, 100) and ends at (dx, dy).
		Animation mTranslateAnimation = new TranslateAnimation(bitmapWidth/3, dx, bitmapHeight/3, dy);
		mTranslateAnimation.setDuration(animDuration);
		
		AnimationSet mAnimationSet = new AnimationSet(true);
		mAnimationSet.setFillAfter(true);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mTranslateAnimation);
		
		
		mAnimationSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				if(animCallback!=null){
					animCallback.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if(animCallback!=null){
					animCallback.onAnimationRepeat(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Cleared straight away, with no delay and no check of animNumber.
				animLayout.removeAllViews();
				if(animCallback!=null){
					animCallback.onAnimationEnd(animation);
				}
			}
			
		});
		
		view.startAnimation(mAnimationSet);
	}
	
	public static void startAnim(final BaseFragmentActivity context ,ImageView imageView,int[] endLocation,final AnimCallback animCallback){
		final int[] location = new int[2];
		imageView.getLocationInWindow(location);
		
		final ViewGroup animLayout = context.createAnimLayout();
		
		ImageView temImageView = new ImageView(context);
		temImageView.setImageDrawable(imageView.getDrawable());
		final View view = context.addViewToAnimLayout(animLayout, temImageView, location);
		
		int bitmapWidth = imageView.getWidth();
		int bitmapHeight = imageView.getHeight();
		
		// Fades to 20% opacity over the same second.
		Animation mAlphaAnimation = new AlphaAnimation(1.0f, 0.2f);
		mAlphaAnimation.setDuration(animDuration);
		
		// Starts at half size rather than full size, so the copy first jumps smaller.
		Animation mScaleAnimation = new ScaleAnimation(0.5f, 0.0f,
				0.5f, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.1f);
		mScaleAnimation.setDuration(animDuration);
		mScaleAnimation.setFillAfter(true);
		
		int dx = endLocation[0] - location[0];
		int dy = endLocation[1] - location[1];
		Animation mTranslateAnimation = new TranslateAnimation(bitmapWidth/3, dx, bitmapHeight/3, dy);
		mTranslateAnimation.setDuration(animDuration);
		
		
		// Three full turns; the sign chooses the direction. A source at x 500 and 200 wide, flying
		// to x 100, gives dx -400, and 700 > -400 picks -1080.
		int rotateDirection = 1080;
		if(location[0] + bitmapWidth>dx){
			rotateDirection = -1080;
		}
		Animation mRotateAnimation = new RotateAnimation(0, rotateDirection, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setDuration(animDuration);
		
		AnimationSet mAnimationSet = new AnimationSet(true);
		mAnimationSet.setFillAfter(true);
		mAnimationSet.addAnimation(mRotateAnimation);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.addAnimation(mTranslateAnimation);
		mAnimationSet.addAnimation(mAlphaAnimation);
		
		
		mAnimationSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
				// animNumber lives on the activity, so overlapping calls share one count of
				// running sets.
				context.animNumber++;
				if(animCallback!=null){
					animCallback.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				if(animCallback!=null){
					animCallback.onAnimationRepeat(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				context.animNumber--;
				// clear the animation layer only once the last running animation has finished
				if(context.animNumber==0){
					// A 10 ms delay lets the final frame be drawn before the copies are removed.
					new Handler().postDelayed(new Runnable(){
						public void run(){
							animLayout.removeAllViews();
						}
					}, 10);
				}
				if(animCallback!=null){
					animCallback.onAnimationEnd(animation);
				}
			}
			
		});
		
		view.startAnimation(mAnimationSet);
	}
	
	public static void startAnim(final BaseFragmentActivity context ,ImageView imageView,final AnimCallback animCallback){
		int[] endLocation = new int[2];
		// The target is wherever badgeView sits at call time, so it must already be set and laid
		// out.
		RuntimeContext.badgeView.getLocationInWindow(endLocation);
		
		startAnim(context, imageView, endLocation, animCallback);
	}
	
	
	/**
	 * Empty listener, so callers override only the events they need; passing null instead is also
	 * accepted, because every forward is checked for null.
	 */
	public static class AnimCallback implements Animation.AnimationListener{

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
}
