package com.torravo.framework.ui.widget.wheel;

/**
 * 滚轮改变事件监听器
 */
public interface OnWheelChangedListener {

	/**
	 * 回调时调用滚轮改变事件
         * @param wheel 滚轮视图
         * @param oldValue 旧值
         * @param newValue 新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
