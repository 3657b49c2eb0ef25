/*
 * Fills the generic base list fragment with a plain pull-to-refresh list view, built from the
 * fragment's activity; the inflater and saved state go unused.
 */
package com.torravo.framework.ui.widget.pull;

import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * 自定义中继Fragment
 */
public class PullToRefreshListFragment extends PullToRefreshBaseListFragment<PullToRefreshListView> {

    @Override
    protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
        return new PullToRefreshListView(getActivity());
    }

}
