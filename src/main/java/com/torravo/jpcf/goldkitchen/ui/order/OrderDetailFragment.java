/*
 * Shows the detail of one order. onCreate reads orderId from the arguments, and onCreateView
 * inflates the layout and binds the views through initView. Each onResume calls refresh, which
 * fetches the order through RemoteHelper. On success it stores the response map and URL, then
 * calls refreshUI to fill the header fields and the address. refreshUI then rebuilds one block per
 * shop sub-order, each with its own ListView adapter. A failed request only shows a toast.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.ui.home.ShopInMapFragment;
import com.torravo.jpcf.goldkitchen.utils.OrderUtils;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 订单详情
 * 
 */
public class OrderDetailFragment extends BaseFragment {
	
	/**
	 * Read from the "orderId" argument and null when no arguments were set. It is sent with the
	 * detail request and passed on to the safety-trace screen.
	 */
	private String orderId;
	private View rootView;
	/**
	 * Set from the response URL on each successful fetch. The item adapters pass it to
	 * loadImageFirst with each product's picIdList.
	 */
	private String requestUrl; // 请求网页地址
	private LayoutInflater mInflater;
	
	// 控件
	private View back;
	private ScrollView scroll_view; 
	/**
	 * Holds one inflated item_order_goods_by_shop view per entry of "orderSubEv".
	 */
	private ViewGroup listPanel;
	private TextView order_sn;
	private TextView order_status;
	private TextView btn_safety_trace;
	private TextView pay_type;
	private TextView order_time;
	private TextView delivery_type;
	private TextView order_amount_total;
	private TextView order_goods_amount_total;
	private TextView delivery_fee;
	private TextView order_receiver;
	private TextView order_receiver_phone;
	private TextView order_receiver_address;

	// 数据
	private Map<String, Object> order;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null) {
			this.orderId = bundle.getString("orderId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order_detail, container, false);
		// 初始化控件对象, 事件监听器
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
		// Refetching on every resume reloads the order after returning from another screen.
		refresh();
	}
	
	private void refresh() {
		RemoteHelper.create(context).orderDetail(orderId, new Callback<Map<String, Object>>(){
			public void failure(RetrofitError error) {
				UIUtils.toastMsg(context, "获取订单详情失败, 请重试!");
			}
			// Both fields are stored before refreshUI runs, because refreshUI reads order and the
			// adapters it creates read requestUrl.
			public void success(Map<String, Object> result, Response response) {
				order = result;
				requestUrl = response.getUrl();
				refreshUI();
			}
		});
	}

	@SuppressWarnings("unchecked") protected void refreshUI() {
		// Expects the response to contain an "orderDetailEv" map. Every header field below is read
		// from it.
		final Map<String, Object> orderDetailEv = (Map<String, Object>)order.get("orderDetailEv");
		// 订单号
		UIUtils.setText(order_sn, orderDetailEv.get("orderId"));
		// 订单状态
		UIUtils.setText(order_status, OrderUtils.getCompletedStatusDesc(orderDetailEv.get("status")));
		// 下单时间
		UIUtils.setTime(order_time, orderDetailEv.get("orderTime"));
		// 支付方式
		UIUtils.setText(pay_type, OrderUtils.getPayTypeDesc(orderDetailEv.get("payType")));
		// 配送方式
		OrderUtils.setDeliveryType(delivery_type, (Map<String, Object>)order.get("orderDetailEv"));
		// 订单金额
		UIUtils.setPrice(order_amount_total, orderDetailEv.get("payMoney"));
		// 商品总金额
		UIUtils.setPrice(order_goods_amount_total, orderDetailEv.get("allMoney"));
		// 运费
		UIUtils.setPrice(delivery_fee, orderDetailEv.get("deliveryFee"));

		// 配送信息 
		final Map<String, Object> address = (Map<String, Object>)(orderDetailEv.get("addressEv"));
		// When "addressEv" is absent, the three receiver views keep their previous text.
		if(address != null) {
			UIUtils.setText(order_receiver, address.get("receiver"));
			UIUtils.setText(order_receiver_phone, address.get("mobilePhone"));
			// Java string concatenation turns a null part into the text "null", e.g. adressPart1
			// "A" and a missing adressPart2 give "A null".
			UIUtils.setText(order_receiver_address, address.get("adressPart1") + " " + address.get("adressPart2"));
		}
		
		final List<Map<String, Object>> orderSubEvList = (List<Map<String, Object>>)order.get("orderSubEv");
		// When the sub-order list is null or empty, the panel is not cleared, so blocks from an
		// earlier refresh stay on screen.
		if(CollectionUtil.isNotEmpty(orderSubEvList)) {
			// Clearing first keeps repeated refreshes on resume from stacking duplicate shop
			// blocks.
			listPanel.removeAllViews();
			for (final Map<String, Object> item : orderSubEvList) {
				// 订单商品
				View view = mInflater.inflate(R.layout.item_order_goods_by_shop, null);
				// Each shop's endpoint map is captured by that block's click listener.
				final Map<String, Object> endpointEv = (Map<String, Object>)item.get("endpointEv");
				View shop_name_line = view.findViewById(R.id.shop_name_line);
				shop_name_line.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// Copies endpointNo into endpointCode in the shared endpoint map itself
						// before serializing it. The change persists in order until the next fetch
						// replaces it.
						endpointEv.put("endpointCode", endpointEv.get("endpointNo"));
						bundle.putBoolean("titleShow", true);
						// Both maps go to ShopInMapFragment as JSON strings. Gson writes a null
						// address as the text "null".
						bundle.putString("info", new Gson().toJson(endpointEv));
						bundle.putString("address", new Gson().toJson(address));
						startActivity(ShopInMapFragment.class, bundle);
					}
				});
				
				TextView shop_name = (TextView)view.findViewById(R.id.shop_name);
				TextView shop_delivery_time = (TextView)view.findViewById(R.id.shop_delivery_time);
				
				UIUtils.setText(shop_name, endpointEv.get("name"));
				UIUtils.setLocalTime(shop_delivery_time, item.get("userFinishTime"));
				
				// Each shop block gets its own adapter over that sub-order's "orderProductList".
				// The adapter reads the captured list directly.
				final List<Map<String, Object>> itemList = (List<Map<String, Object>>)item.get("orderProductList");
				ListView listView = (ListView)view.findViewById(R.id.order_shop_goods_list);
				// getItem and getItemId return placeholders because rows are built straight from
				// itemList in getView.
				BaseAdapter adapter = new BaseAdapter() {
					@Override
					public int getCount() {
						return itemList.size();
					}
					@Override
					public Object getItem(int position) {
						return null;
					}
					@Override
					public long getItemId(int position) {
						return 0;
					}
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view;
						ViewHolder holder;
						// A new row is inflated only when no recycled view is offered. Its holder
						// is stored as the tag so recycled rows skip findViewById.
						if (convertView == null) {
							view = mInflater.inflate(R.layout.item_order_goods, null);
							holder = new ViewHolder(view);
							view.setTag(holder);
						} else {
							view = convertView;
							holder = (ViewHolder) convertView.getTag();
						}
						// Each value is converted with ValueUtils.getString before it is set on
						// the row.
						UIUtils.setText(holder.my_order_goods_name, ValueUtils.getString(itemList.get(position).get("productName")));
						UIUtils.setGoodsNumX(holder.my_order_goods_num, ValueUtils.getString(itemList.get(position).get("count")));
						UIUtils.setPrice(holder.my_order_goods_price, ValueUtils.getString(itemList.get(position).get("price")));
						UIUtils.loadImageFirst(context, holder.my_order_goods_pic, requestUrl, itemList.get(position).get("picIdList"));
						
						return view;
					}
				};
				listView.setAdapter(adapter);
				listPanel.addView(view);
			}
		}
		// Returns the scroll position to the top after the content is rebuilt.
		scroll_view.scrollTo(0, 0);
	}
	
	/**
	 * Caches the four child views of one item_order_goods row.
	 */
	static class ViewHolder {
		ImageView my_order_goods_pic;
		TextView my_order_goods_name;
		TextView my_order_goods_price;
		TextView my_order_goods_num;
		public ViewHolder(View view) {
			my_order_goods_pic = (ImageView) view.findViewById(R.id.my_order_goods_pic);
			my_order_goods_name = (TextView) view.findViewById(R.id.my_order_goods_name);
			my_order_goods_price = (TextView) view.findViewById(R.id.my_order_goods_price);
			my_order_goods_num = (TextView) view.findViewById(R.id.my_order_goods_num);
		}
	}
	
	private void initView() {
		// Built from the fragment's context rather than taken from onCreateView. It must be set
		// before refreshUI and the adapters inflate rows.
		mInflater = LayoutInflater.from(context);
		scroll_view = (ScrollView)rootView.findViewById(R.id.scroll_view);
		back = rootView.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBack();
			}
		});
		order_sn               = (TextView)rootView.findViewById(R.id.order_sn);
		order_status           = (TextView)rootView.findViewById(R.id.order_status);
		btn_safety_trace       = (TextView)rootView.findViewById(R.id.btn_safety_trace);
		order_time             = (TextView)rootView.findViewById(R.id.order_time);
		pay_type               = (TextView)rootView.findViewById(R.id.pay_type);
		delivery_type          = (TextView)rootView.findViewById(R.id.delivery_type);
		order_amount_total     = (TextView)rootView.findViewById(R.id.order_amount_total);
		order_goods_amount_total = (TextView)rootView.findViewById(R.id.order_goods_amount_total);
		delivery_fee        = (TextView)rootView.findViewById(R.id.delivery_fee);
		order_receiver         = (TextView)rootView.findViewById(R.id.order_receiver);
		order_receiver_phone   = (TextView)rootView.findViewById(R.id.order_receiver_phone);
		order_receiver_address = (TextView)rootView.findViewById(R.id.order_receiver_address);
		
		listPanel = (ViewGroup)rootView.findViewById(R.id.order_detail_list_containner);
		// Opens OrderSafetyTraceFragment in a FragmentEmptyActivity, passing the order id under
		// "orderId" (a String is a CharSequence).
		btn_safety_trace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putCharSequence("orderId", orderId);
				FragmentEmptyActivity.start(context, OrderSafetyTraceFragment.class, bundle);
			}
		});
	}
}
