/*
 * Declares two setters that take the View a wrapped list or grid shows when it has no items.
 */
package com.torravo.framework.ui.widget.pull;

import android.view.View;

/**
 * 当AdapterView（GridView、ListView）为空的时候，通过该接口设置一个空状态View
 */
public interface EmptyViewMethodAccessor {
    public void setEmptyView(View emptyView);
    public void setEmptyViewInternal(View emptyView);
}
