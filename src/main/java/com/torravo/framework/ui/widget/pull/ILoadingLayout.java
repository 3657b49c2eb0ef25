/*
 * Setters for the labels, loading icon and text typeface of a pull-to-refresh header or footer,
 * covering the pull, release, refreshing and last-updated texts.
 */
package com.torravo.framework.ui.widget.pull;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * 修改上下拉刷新View的Label、drawable等属性的接口
 */
public interface ILoadingLayout {
    public void setLastUpdatedLabel(CharSequence label);

    public void setLoadingDrawable(Drawable drawable);

    public void setPullLabel(CharSequence pullLabel);

    public void setRefreshingLabel(CharSequence refreshingLabel);

    public void setReleaseLabel(CharSequence releaseLabel);
    
    public void setTextTypeface(Typeface tf);
}
