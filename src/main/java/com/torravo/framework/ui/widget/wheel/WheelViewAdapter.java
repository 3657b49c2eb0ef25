package com.torravo.framework.ui.widget.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮视图适配器
 */
public interface WheelViewAdapter {
	/**
	 * 获得项目视图
	 * 
	 * @param index 要求的项目索引
	 * @param cachedView  可重用视图，null 如果没有
	 * @param parent 项目所属的父类
	 * @return 请求的项目视图
	 */
    View getItem(int index, View cachedView, ViewGroup parent);
    
    /**
     * 获取空视图
     * 
     * @param cachedView 可重用视图，null 如果没有
     * @param parent 项目所属的父类
     * @return 返回空View
     */
    View getEmptyItem(View cachedView, ViewGroup parent);
 
    /**
     *注册一个观察者，一旦数据设置改变将会通知观察者
     *
     * @param observer 要注册的观察者
     * @see #unregisterDataSetObserver(DataSetObserver)
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * 将某个先前注册的观察者的到这个适配器的数据集之处移除
     *
     * @param observer 移除观察者
     * @see #registerDataSetObserver(DataSetObserver)
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * 获取项目总数
     * @return 项目总数
     */
    int getItemsCount();
}
