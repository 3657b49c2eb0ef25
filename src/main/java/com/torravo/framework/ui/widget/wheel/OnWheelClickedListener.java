package com.torravo.framework.ui.widget.wheel;

/**
 * 滚轮点击监听器
 */
public interface OnWheelClickedListener {

	/**
	 * 回调时调用项目事件
         * @param wheel 滚轮视图
         * @param itemIndex 项目索引
	 */
    void onItemClicked(WheelView wheel, int itemIndex);
}
