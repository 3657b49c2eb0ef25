/*
 * Callback interface whose one method receives a SwipeMenu to build.
 */
package com.torravo.framework.ui.widget.swipemenu;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);

}
