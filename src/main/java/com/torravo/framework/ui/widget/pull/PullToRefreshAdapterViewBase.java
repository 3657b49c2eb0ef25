/*
 * Adds the list-specific parts on top of the pull container. Adapter and item-click calls go
 * straight to the wrapped AbsListView. setEmptyView moves the empty view into the wrapper, so it
 * overlays the list between the header and the footer.
 */
package com.torravo.framework.ui.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * 可刷新 View 为 ListView/GridView 等列表时的公共部分: 转发 setAdapter 等, 并把空视图放进刷新容器
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    private View mEmptyView;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    /**
     * 列表为空时显示 emptyView; 尚未加到界面上(或在别处)的 emptyView 会铺满在列表所在位置
     */
    public final void setEmptyView(View newEmptyView) {
        FrameLayout wrapper = getRefreshableViewWrapper();
        // The old empty view is removed only if it still sits in the wrapper; one that was moved
        // elsewhere is left alone.
        if (mEmptyView != null && mEmptyView.getParent() == wrapper) {
            wrapper.removeView(mEmptyView);
        }
        if (newEmptyView != null) {
            ViewParent parent = newEmptyView.getParent();
            // A view can have only one parent, so it is detached before being added to the
            // wrapper.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(newEmptyView);
            }
            wrapper.addView(newEmptyView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mEmptyView = newEmptyView;
        T view = getRefreshableView();
        // A null newEmptyView still clears the old one, both here and on the list.
        if (view instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) view).setEmptyViewInternal(newEmptyView);
        } else {
            // AbsListView then switches visibility between the list and the empty view as the
            // adapter empties or fills.
            view.setEmptyView(newEmptyView);
        }
    }
}
