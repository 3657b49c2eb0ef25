package com.torravo.framework.ui.widget.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单, 由 SwipeMenuCreator 填入菜单项
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
