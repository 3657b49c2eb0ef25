/*
 * Shows the safety trace records of one order in a single-column pull-to-refresh grid.
 * onCreateView builds the views and the SafetyTraceAdapter. After that, onResume and each pull
 * call refresh, which reads "orderId" from the arguments and asks RemoteHelper for the order's
 * traces. Both callbacks end the refresh indicator. A non-empty list is passed to updateData with
 * the response URL, and an empty one sets an empty-state view on the grid.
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

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 一个订单的安全信息追溯, 订单号由参数"orderId"给出. 显示方式同SafetyTraceFragment.
 */
public class OrderSafetyTraceFragment extends BaseFragment {

	private View rootView;
	private PullToRefreshGridView mPullRefreshGridView;
	private SafetyTraceAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_one_column_gridview_with_title, container, false);
		((TextView) rootView.findViewById(R.id.title)).setText(context.getResources().getString(R.string.safety_trace));
		rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});
		mPullRefreshGridView = (PullToRefreshGridView) rootView.findViewById(R.id.one_columns_gridview);
		// 一个订单的追溯信息一次取完, 拉动只是重新加载
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				refresh();
			}
		});
		adapter = new SafetyTraceAdapter(context);
		mPullRefreshGridView.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list reloads each time the fragment comes back to the foreground, not only when
		// first shown.
		refresh();
	}

	private void refresh() {
		// The id is read on every refresh, so the arguments must be set before the fragment
		// resumes.
		String orderId = String.valueOf(getArguments().getCharSequence("orderId"));
		RemoteHelper.create(context).getOrderSafety(orderId, new Callback<List<Map<String, Object>>>() {
			@Override
			public void failure(RetrofitError error) {
				// The indicator is ended before the toast in both callbacks, so a finished request
				// never leaves it spinning.
				mPullRefreshGridView.onRefreshComplete();
				UIUtils.toastMsg(context, "获取商品的溯源信息失败, 请重试!");
			}
			@Override
			public void success(List<Map<String, Object>> traces, Response response) {
				mPullRefreshGridView.onRefreshComplete();
				if (CollectionUtil.isNotEmpty(traces)) {
					adapter.updateData(traces, response.getUrl());
				} else {
					mPullRefreshGridView.getRefreshableView().setEmptyView(UIUtils.getEmptyView(context, R.drawable.empty_product, "该订单没有商品的溯源信息"));
				}
			}
		});
	}
}
