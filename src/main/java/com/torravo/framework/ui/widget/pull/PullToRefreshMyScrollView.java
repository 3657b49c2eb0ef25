package com.torravo.framework.ui.widget.pull;

import android.content.Context;
import android.util.AttributeSet;

import com.torravo.framework.ui.widget.MyScrollView;

/**
 * 可下拉刷新的 MyScrollView(可监听滚动位置), XML 中的子 View 放在其中的 MyScrollView 里
 */
public class PullToRefreshMyScrollView extends PullToRefreshBase<MyScrollView> {

    public PullToRefreshMyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected MyScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new MyScrollView(context, attrs);
    }
}
