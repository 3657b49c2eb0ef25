/*
 * Fills the generic base list fragment with an expandable pull-to-refresh list, built from the
 * fragment's activity; the inflater and saved state go unused.
 */
package com.torravo.framework.ui.widget.pull;

import android.os.Bundle;
import android.view.LayoutInflater;

public class PullToRefreshExpandableListFragment extends PullToRefreshBaseListFragment<PullToRefreshExpandableListView> {
    @Override
    protected PullToRefreshExpandableListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        return new PullToRefreshExpandableListView(getActivity());
    }
}
