/*
 * Pages the user's orders from RemoteHelper.orders into a one-column pull-to-refresh grid: pulling
 * down reloads the first page, and pulling up appends the next page. startPos counts the orders
 * loaded so far and is the offset for the next append. onResume reloads as many rows as are
 * already loaded, so coming back keeps the list length. Each card's status label is chosen from
 * orderStatus and then payStatus, and tapping it opens detail, payment, delivery status or info.
 * goOnlinePay turns an order map into an Alipay order and hands it to PayUtils.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.alipay.Alipay;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshGridView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.Consts;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.utils.PayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 我的订单列表, 使用一列显示的GridView
 */
public class OrdersFragment extends BaseFragment {

	/**
	 * Wraps the grid; every request callback calls onRefreshComplete so the pull indicator stops
	 * on both success and failure.
	 */
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridview;

	private BaseAdapter adapter;
	private List<Map<String, Object>> orders = new ArrayList<Map<String, Object>>();
	private View rootView;
	private TextView title;
	private View back;
	/**
	 * Offset for the next loadMore, equal to the number of orders currently held.
	 */
	private int startPos = 0;
	/**
	 * Page size used by pull-down reloads and by appends.
	 */
	private int amount = 10;
	private LayoutInflater mInflater;
	private String requestUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		rootView = inflater.inflate(
				R.layout.fragment_one_column_gridview_with_title, container,
				false);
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
		Log.e("OrdersFragment", "onResume startPos:" + startPos + ", amount"
				+ amount);
		// Reloads from offset 0 with the current row count, e.g. after two full pages startPos is
		// 20 and refresh(0, 20) runs; on first show startPos is 0, so one page of 10 is requested.
		refresh(0, startPos == 0 ? amount : startPos);
	}

	/**
	 * 加载更多订单, 追加到当前列表末尾
	 */
	private void loadMore() {
		// Requests amount orders after those already held, e.g. startPos 10 with 7 returned moves
		// startPos to 17.
		RemoteHelper.create(context).orders(startPos, amount,
				new Callback<List<Map<String, Object>>>() {

					@Override
					public void failure(RetrofitError error) {
						// startPos and the list stay unchanged, so the next pull-up asks for the
						// same offset again.
						mPullRefreshGridView.onRefreshComplete();
						UIUtils.toastMsg(context, "获取订单列表失败");
					}

					@Override
					public void success(List<Map<String, Object>> data,
							Response response) {
						mPullRefreshGridView.onRefreshComplete();

						// An empty page appends nothing and leaves startPos as it was.
						if (CollectionUtil.isNotEmpty(data)) {
							startPos += data.size();
							orders.addAll(data);

							// Every row loads its picture against this URL, so it is replaced by
							// the latest response.
							requestUrl = response.getUrl();
							adapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * 从指定起始位置按指定数量重新加载订单列表
	 */
	private void refresh(int offset, int pageSize) {
		Log.e("OrdersFragment", "Before refresh startPos:" + startPos
				+ ", amount" + amount);

		RemoteHelper.create(context).orders(offset, pageSize,
				new Callback<List<Map<String, Object>>>() {

					@Override
					public void failure(RetrofitError error) {
						mPullRefreshGridView.onRefreshComplete();
						UIUtils.toastMsg(context, "获取订单列表失败");
					}

					@Override
					public void success(List<Map<String, Object>> data,
							Response response) {
						mPullRefreshGridView.onRefreshComplete();

						// Reset only on success, so startPos then equals the number of orders
						// returned, and a failed refresh leaves the list and its offset as they were.
						startPos = 0;
						if (CollectionUtil.isNotEmpty(data)) {
							startPos += data.size();
							// The returned list becomes the backing list; later appends from
							// loadMore go into this same list object.
							orders = data;

							requestUrl = response.getUrl();
							adapter.notifyDataSetChanged();
						} else {
							// An empty answer empties the list; the empty view is shown only while the
							// adapter has no rows.
							orders.clear();
							adapter.notifyDataSetChanged();
							gridview.setEmptyView(UIUtils.getEmptyView(
									context, R.drawable.empty_order, "当前没有订单哦~"));
						}

						Log.e("OrdersFragment", "After refresh startPos:"
								+ startPos + ", amount" + amount);
					}
				});
	}

	private void initView() {
		// Replaces the inflater saved in onCreateView with one obtained from context.
		mInflater = LayoutInflater.from(context);

		back = rootView.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});

		title = (TextView) rootView.findViewById(R.id.title);
		title.setText("我的订单");

		mPullRefreshGridView = (PullToRefreshGridView) rootView
				.findViewById(R.id.one_columns_gridview);
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Only one page is requested, so pulling down after 30 rows were loaded
						// leaves 10 rows and startPos 10.
						refresh(0, amount);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						loadMore();
					}
				});

		gridview = mPullRefreshGridView.getRefreshableView();
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The grid position indexes orders directly.
				Map<String, Object> order = orders.get(position);
				String orderId = (String) order.get("orderId");
				String orderStatus = (String)order.get("orderStatus");
				
				Bundle data = new Bundle();
				data.putCharSequence("orderId", orderId);
				
				// Only a completed order opens the detail screen; every other order opens the info
				// screen, whatever its payStatus.
				if(Consts.Order.OrderStatus.Complated.equals(orderStatus)) {
				    startActivity(OrderDetailFragment.class, data);
				} else {
				    startActivity(OrderInfoFragment.class, data);
				}
			}
		});

		adapter = new BaseAdapter() {

			@Override
			public Map<String, Object> getItem(int position) {
				return orders.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_order_card,
							null);
					viewHolder = new ViewHolder(convertView);
			        convertView.setTag(viewHolder);
				} else {
				    viewHolder = (ViewHolder)convertView.getTag();
				}
				
				// Values are final so the label listener created below captures this row's order.
				final Map<String, Object> order = getItem(position);
				final String orderId = (String)order.get("orderId");
				final String orderTime = (String)order.get("orderTime");
				
				UIUtils.setText(viewHolder.order_sn, order.get("orderId"));
				UIUtils.setPrice(viewHolder.order_total_price, order.get("payPrice"));
				UIUtils.setInt(viewHolder.order_total_goods_num, order.get("count"));
				UIUtils.setText(viewHolder.goods_name, order.get("productName"));
				
				final String orderStatus = (String)order.get("orderStatus");
				final String payStatus = (String)order.get("payStatus");
				
				// Completion is checked first, so a completed order shows 已完成 even if its
				// payStatus is To_Pay. Every branch sets text, colour and background, so a
				// recycled view never keeps the previous row's styling.
				if(Consts.Order.OrderStatus.Complated.equals(orderStatus)) {
					viewHolder.order_status_desc.setTextColor(context.getResources().getColor(R.color.text_dark_gray));
					viewHolder.order_status_desc.setBackgroundDrawable(null);
					UIUtils.setText(viewHolder.order_status_desc, "已完成");
				} else  if(Consts.Order.PayStatus.To_Pay.equals(payStatus)) {
					UIUtils.setText(viewHolder.order_status_desc, "待支付");
					viewHolder.order_status_desc.setTextColor(context.getResources().getColor(R.color.global_green));
					viewHolder.order_status_desc.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_green_text_selector));
				} else if(Consts.Order.PayStatus.Pay_To_Be_Confirmed.equals(payStatus)) {
				    viewHolder.order_status_desc.setTextColor(context.getResources().getColor(R.color.text_dark_gray));
                    viewHolder.order_status_desc.setBackgroundDrawable(null);
                    UIUtils.setText(viewHolder.order_status_desc, "支付待确认");
                } else if(Consts.Order.PayStatus.Paid.equals(payStatus)) {
					UIUtils.setText(viewHolder.order_status_desc, "配送状态");
					viewHolder.order_status_desc.setTextColor(context.getResources().getColor(R.color.global_green));
					viewHolder.order_status_desc.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.rounded_green_text_selector));
				} else {
				    UIUtils.setText(viewHolder.order_status_desc, "");
                    viewHolder.order_status_desc.setTextColor(context.getResources().getColor(R.color.text_dark_gray));			
                    viewHolder.order_status_desc.setBackgroundDrawable(null);
				}
				
				// A new listener is set on each bind, which replaces the one from the view's
				// previous row. Pay_To_Be_Confirmed and unknown states fall through to the info
				// screen.
				viewHolder.order_status_desc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	Bundle data = new Bundle();
                 		data.putCharSequence("orderId", orderId);
                 		data.putCharSequence("orderTime", orderTime);
                 		// deliveryType goes through ValueUtils.getString, while orderId and
                 		// orderTime are cast directly and must already be strings.
                 		data.putCharSequence("deliveryType", ValueUtils.getString(order.get("deliveryType")));
                 		
                 		if(Consts.Order.OrderStatus.Complated.equals(orderStatus)) {
                 		    startActivity(OrderDetailFragment.class, data);
                 		} else if(Consts.Order.PayStatus.To_Pay.equals(payStatus)) {
                 			goOnlinePay(order);
                 		} else if(Consts.Order.PayStatus.Paid.equals(payStatus)) {
                 			startActivity(OrderStatusFragment.class, data);
                 		} else {
                 			startActivity(OrderInfoFragment.class, data);
                 		}
                    }
                });
				
				// Card pictures come from picIds, loaded against the URL of the most recent list
				// response.
				UIUtils.loadImageFirst(context, viewHolder.goods_pic, requestUrl, order.get("picIds"));
				
				return convertView;
			}

			@Override
			public int getCount() {
				return orders.size();
			}

			
		};
		gridview.setAdapter(adapter);
	}
	
    /**
     * Fills the Alipay order with orderId as the order number, a fixed product title, productName
     * as the detail and payPrice as the price. payPrice is cast to String, so it must be held as a
     * string in the map.
     */
    private void goOnlinePay(Map<String, Object> orderItem) {
    	final String orderId = (String)orderItem.get("orderId");
		Map<String, String> map = new Alipay.OrderBuilder()
				.putOrderNo(orderId)
				.putProduct("优厨到家, 放心食品送到家")
				.putProductDetail((String) orderItem.get("productName"))
				.putPrice((String) orderItem.get("payPrice"))
				.build();

		// The original order map goes along with the payment map.
		PayUtils.alipay(context, map, orderItem);
    }

	/**
	 * Caches the six views of one order card for reuse by getView.
	 */
	static class ViewHolder {
	    public TextView order_sn;
	    public TextView order_status_desc;
	    public TextView order_total_price;
	    public TextView order_total_goods_num;
	    public TextView goods_name;
	    public ImageView goods_pic;
	    
	    public ViewHolder(View view) {
            order_sn = (TextView)view.findViewById(R.id.order_sn);
            order_status_desc = (TextView)view.findViewById(R.id.order_status_desc);
            order_total_price = (TextView)view.findViewById(R.id.order_total_price);
            order_total_goods_num = (TextView)view.findViewById(R.id.order_total_goods_num);
            goods_name = (TextView)view.findViewById(R.id.goods_name);
            goods_pic = (ImageView)view.findViewById(R.id.goods_pic);
        }
	}
}
