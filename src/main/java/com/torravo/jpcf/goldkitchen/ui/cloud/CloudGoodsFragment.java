/*
 * Lists cloud-supplied products in a pull-to-refresh grid, paging through searchProductInCloud by
 * offset and count. refresh replaces the list from offset 0, while loadMore appends the next page
 * after startPos. Both keep startPos equal to the number of items held. requestUrl from the latest
 * non-empty response is the base for every row's image. Tapping a row opens
 * CloudGoodsDetailFragment with that product's ids.
 */
package com.torravo.jpcf.goldkitchen.ui.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshGridView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CloudGoodsFragment extends BaseFragment {

	private View rootView;
	private LayoutInflater mInflater;

	private View back;
	private TextView title;
	private PullToRefreshGridView mPullRefreshGridView;
	/**
	 * startPos is the next offset and equals the number of items loaded; amount is the page size.
	 */
	private int startPos = 0;
	private int amount = 10;
	private BaseAdapter adapter;
	private String requestUrl;
	/**
	 * Backing list for the adapter. refresh replaces or clears it, and loadMore appends to it.
	 */
	private List<Map<String, Object>> goods = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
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
		// The first resume loads one page of 10. Later resumes reload everything loaded so far
		// from offset 0: after 30 items, for example, it requests 30 starting at 0.
		refresh(0, startPos == 0 ? amount : startPos);
	}

	/**
	 * Requests amount items starting at startPos. An empty result leaves the list, the offset and
	 * requestUrl unchanged.
	 */
	private void loadMore() {
		RemoteHelper.create(context).searchProductInCloud(startPos, amount, new Callback<List<Map<String, Object>>>() {
			@Override
			public void failure(RetrofitError error) {
				mPullRefreshGridView.onRefreshComplete();
				UIUtils.toastMsg(context, "获取云直供商品列表失败");
			}

			@Override
			public void success(List<Map<String, Object>> result, Response response) {
				mPullRefreshGridView.onRefreshComplete();
				if (CollectionUtil.isNotEmpty(result)) {
					startPos += result.size();
					goods.addAll(result);
					requestUrl = response.getUrl();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void refresh(final int startNum, final int amountNum) {
		RemoteHelper.create(context).searchProductInCloud(startNum, amountNum, new Callback<List<Map<String, Object>>>() {
			@Override
			public void failure(RetrofitError error) {
				mPullRefreshGridView.onRefreshComplete();
				UIUtils.toastMsg(context, "获取云直供商品列表失败");
			}

			@Override
			public void success(List<Map<String, Object>> result, Response response) {
				mPullRefreshGridView.onRefreshComplete();
				// The offset is reset only on success, where it becomes the number of items
				// returned; a failed refresh leaves the list and its offset as they were.
				startPos = 0;
				if (CollectionUtil.isNotEmpty(result)) {
					startPos += result.size();
					// The list is replaced by the returned list itself, not copied; later loadMore
					// calls append to it.
					goods = result;
					requestUrl = response.getUrl();
					adapter.notifyDataSetChanged();
				} else {
					// A refresh that returns no items empties the list, and only then is the empty
					// view set.
					goods.clear();
					adapter.notifyDataSetChanged();
					mPullRefreshGridView.setEmptyView(UIUtils.getEmptyView(context,
							R.drawable.empty_product, "当前没有云直供商品哦~"));
				}
			}
		});
	}

	private void initView() {
		back = rootView.findViewById(R.id.back);
		back.setVisibility(View.GONE);
		title = (TextView) rootView.findViewById(R.id.title);
		title.setText("云直供");
		mPullRefreshGridView = (PullToRefreshGridView) rootView.findViewById(R.id.one_columns_gridview);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pulling down goes back to a single page from offset 0 and drops any further
				// pages.
				refresh(0, amount);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				loadMore();
			}
		});
		mPullRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ids are put as Strings, so the detail screen's getString calls read them
				// back.
				Map<String, Object> good = (Map<String, Object>) parent.getAdapter().getItem(position);
				Bundle bundle = new Bundle();
				bundle.putCharSequence("productId", (String) good.get("productId"));
				bundle.putCharSequence("franchiserId", (String) good.get("franchiserId"));
				bundle.putCharSequence("promotionId", (String) good.get("promotionId"));
				FragmentEmptyActivity.start(context, CloudGoodsDetailFragment.class, bundle);
			}
		});

		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows reuse the holder stored in their tag, so findViewById runs only
				// when a row is first inflated.
				ViewHolder vh = null;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_cloud_goods, null);
					vh = new ViewHolder(convertView);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}
				Map<String, Object> good = getItem(position);
				UIUtils.setText(vh.goods_name, good.get("productName"));
				UIUtils.setPrice(vh.goods_price_discount, good.get("priceDiscount"));
				UIUtils.setStrikeThruPrice(vh.goods_price, good.get("price"));
				UIUtils.setInt(vh.goods_sales_num, good.get("salesNum"));
				UIUtils.setShownText(vh.goods_desc, good.get("productDesc"));

				// Every row loads its image against the URL of the most recent response that
				// returned items.
				UIUtils.loadImage(context, vh.goods_img, requestUrl, good.get("picId"));
				// The image is 310/600 of the screen width tall, using integer math: a
				// 1080-pixel-wide screen gives (1080*310)/600 = 558.
				vh.goods_img.getLayoutParams().height = RuntimeContext.screenWidth * 310 / 600;
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Map<String, Object> getItem(int position) {
				return goods.get(position);
			}

			@Override
			public int getCount() {
				return goods.size();
			}
		};
		mPullRefreshGridView.setAdapter(adapter);
	}

	/**
	 * Holds a row's child views so getView can rebind them without looking them up again.
	 */
	static class ViewHolder {
		public TextView goods_desc;
		public TextView goods_name;
		public TextView goods_price_discount;
		public TextView goods_price;
		public TextView goods_sales_num;
		public ImageView goods_img;

		public ViewHolder(View view) {
			goods_desc = (TextView) view.findViewById(R.id.goods_desc);
			goods_name = (TextView) view.findViewById(R.id.goods_name);
			goods_price_discount = (TextView) view.findViewById(R.id.goods_price_discount);
			goods_price = (TextView) view.findViewById(R.id.goods_price);
			goods_sales_num = (TextView) view.findViewById(R.id.goods_sales_num);
			goods_img = (ImageView) view.findViewById(R.id.goods_img);
		}
	}
}
