package com.torravo.framework.ui.widget.wheel;

/**
 * 滚轮视图滚动事件监听器
 */
public interface OnWheelScrollListener {
	/**
	 * 在滚轮滚动开始时回调
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * 在滚轮滚动完成时回调
	 */
	void onScrollingFinished(WheelView wheel);
}
