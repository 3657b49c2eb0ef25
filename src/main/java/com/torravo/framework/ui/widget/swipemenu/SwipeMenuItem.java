package com.torravo.framework.ui.widget.swipemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单中的一项: 宽度(px)、背景、标题及其字号(sp)和颜色
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable mBackground;
    private int mWidth;
    private String mTitle;
    private int mTitleSize;
    private int mTitleColor = Color.WHITE;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    /**
     * @param resId 颜色或图片的资源 id, 如 R.color.global_orange
     */
    @SuppressWarnings("deprecation")
    public void setBackground(int resId) {
        mBackground = mContext.getResources().getDrawable(resId);
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    public int getTitleColor() {
        return mTitleColor;
    }
}
