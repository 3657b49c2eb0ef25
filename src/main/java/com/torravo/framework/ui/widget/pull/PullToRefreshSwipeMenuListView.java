package com.torravo.framework.ui.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.torravo.framework.ui.widget.swipemenu.SwipeMenuListView;

public class PullToRefreshSwipeMenuListView extends PullToRefreshAdapterViewBase<SwipeMenuListView> {

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        return new InternalSwipeMenuListView(context, attrs);
    }

    /**
     * 空视图经由刷新容器设置, 以便加到容器的布局中
     */
    class InternalSwipeMenuListView extends SwipeMenuListView implements EmptyViewMethodAccessor {

        public InternalSwipeMenuListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshSwipeMenuListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
