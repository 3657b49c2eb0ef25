/*
 * Shows the user's safety-trace records in a one-column pull-to-refresh grid backed by
 * SafetyTraceAdapter. onResume and a pull down both call refresh, which asks the server for the
 * first page with an empty cursor and replaces the list. A pull up calls loadMore, which sends the
 * orderId of the last record received and appends the next page. Both paths stop the pull
 * indicator, toast on failure, and hand the list plus the request URL to the adapter for building
 * icon addresses.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshGridView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 安全信息追溯
 */
public class SafetyTraceFragment extends BaseFragment {

	private View rootView;
	private View back;
	private TextView title;

    private PullToRefreshGridView mPullRefreshGridView;
    /**
     * Shared by both loaders. refresh replaces it with the server's list, and loadMore appends to
     * it and passes that same list to the adapter.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private SafetyTraceAdapter adapter;
    /**
     * Paging cursor: the orderId of the last record received. The empty string means no page has
     * been loaded yet.
     */
    private String orderIdBegin = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_one_column_gridview_with_title, container, false);
		initView();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means returning to this screen goes back to the first page and
        // drops any pages added by loadMore.
        refresh();
    }

    /**
     * Example: if the last page ended with orderId "A7", the next call sends "A7", and a non-empty
     * reply moves the cursor to its own last orderId.
     */
    private void loadMore() {
        RemoteHelper.create(context).getSafety(orderIdBegin, new Callback<List<Map<String, Object>>>() {
            @Override
            public void failure(RetrofitError error) {
                // The pull indicator is stopped before anything else in both callbacks, so it ends
                // whatever the outcome.
                mPullRefreshGridView.onRefreshComplete();
                UIUtils.toastMsg(context, "获取商品的溯源信息失败, 请重试!");
            }
            @Override
            public void success(List<Map<String, Object>> traces, Response response) {
                mPullRefreshGridView.onRefreshComplete();
                // An empty or null page leaves the list and the cursor untouched. The cast throws
                // ClassCastException if orderId is not a String.
                if (CollectionUtil.isNotEmpty(traces)) {
                    orderIdBegin = (String)traces.get(traces.size() -1).get("orderId");
                    data.addAll(traces);
                    // response.getUrl() is the URL of this request, which the adapter then uses as
                    // the base for icon paths.
                    adapter.updateData(data, response.getUrl());
                }
            }
        });
    }

    private void refresh() {
        // An empty cursor always fetches the first page.
        RemoteHelper.create(context).getSafety("", new Callback<List<Map<String, Object>>>() {
            @Override
            public void failure(RetrofitError error) {
                mPullRefreshGridView.onRefreshComplete();
                UIUtils.toastMsg(context, "获取商品的溯源信息失败, 请重试!");
            }
            @Override
            public void success(List<Map<String, Object>> traces, Response response) {
                mPullRefreshGridView.onRefreshComplete();
                // The cursor is cleared only on success, so a failed refresh leaves the list and
                // its cursor as they were.
                orderIdBegin = "";
                // From here on, the adapter and this field hold the same list, so a later loadMore
                // appends to what is on screen.
                data = traces;
                if (CollectionUtil.isNotEmpty(traces)) {
                    orderIdBegin = (String)traces.get(traces.size() -1).get("orderId");
                    adapter.updateData(traces,response.getUrl());
                } else {
                    adapter.updateData(traces,response.getUrl());
                    // The grid shows this view only while the adapter reports zero rows, and it is
                    // installed only after an empty first page.
                    mPullRefreshGridView.getRefreshableView().setEmptyView(UIUtils.getEmptyView(context, R.drawable.empty_product, "您还没有购买过任何商品"));
                }
            }
        });
    }

	/**
	 * This must run before any refresh because both callbacks use mPullRefreshGridView and
	 * adapter. onCreateView calls it before onResume can start a load.
	 */
	private void initView() {
		this.title = (TextView) rootView.findViewById(R.id.title);
		this.title.setText(context.getResources().getString(R.string.safety_trace));
        this.back = rootView.findViewById(R.id.back);
        this.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        mPullRefreshGridView = (PullToRefreshGridView) rootView.findViewById(R.id.one_columns_gridview);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refresh();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadMore();
            }
        });

        adapter = new SafetyTraceAdapter(context);
        mPullRefreshGridView.setAdapter(adapter);
	}

}
