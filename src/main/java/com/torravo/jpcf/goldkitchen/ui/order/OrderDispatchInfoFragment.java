/*
 * Shows the products dispatched for one order, with the totals and a confirm-receive button shown
 * in a disabled "请等待派单" state. The arguments supply orderId and an optional title. Each onResume
 * calls refresh, which fetches the dispatch info. A non-empty result updates the totals, replaces
 * the adapter's data list and notifies the adapter. It then moves order_confirm_banner between two
 * containers, depending on whether the product rows would reach it.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.StringUtils;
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

/**
 * 订单派单信息
 * 
 */
public class OrderDispatchInfoFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Replaces the layout's title only when it is not blank.
	 */
	private String titleText;
	private String orderId;
	
	private View rootView;
	private String requestUrl; // 请求网页地址
	private LayoutInflater mInflater;

	// 控件
	private View back;
	private TextView title;
	private TextView delivery_fee;
	private TextView order_total_price;
	private TextView order_total_goods_num;
	
	private TextView btn_confirm_receive;
	
	private ListView goods_list;

	/**
	 * Reads the data field at call time, so reassigning data and calling notifyDataSetChanged is
	 * enough to show a new list.
	 */
	private BaseAdapter adapter;
	/**
	 * order_confirm_banner1 and order_confirm_banner2 are the two possible parents of
	 * order_confirm_banner. Whichever receives it is made visible and the other is set to GONE.
	 */
	private ViewGroup order_confirm_banner1;
	private ViewGroup order_confirm_banner2;
	private ViewGroup order_confirm_banner;

	// 数据
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null) {
			this.orderId = bundle.getString("orderId");
			this.titleText = bundle.getString("titleText");
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order_sub_info, container, false);
		// Kept for the adapter's getView, which inflates rows later.
		mInflater = inflater;
		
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
		refresh();
	}

	private void initView() {
		back = rootView.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		title = (TextView)rootView.findViewById(R.id.title);
		if(StringUtils.isNotBlank(titleText)) {
			title.setText(titleText);
		}
		
		delivery_fee            = (TextView)rootView.findViewById(R.id.delivery_fee);
		order_total_price     = (TextView)rootView.findViewById(R.id.order_total_price);
		order_total_goods_num = (TextView)rootView.findViewById(R.id.order_total_goods_num);
		
		order_confirm_banner1 = (ViewGroup)rootView.findViewById(R.id.order_confirm_banner1);
		order_confirm_banner2 = (ViewGroup)rootView.findViewById(R.id.order_confirm_banner2);
		order_confirm_banner = (ViewGroup)rootView.findViewById(R.id.order_confirm_banner);
		
		btn_confirm_receive = (TextView)rootView.findViewById(R.id.btn_confirm_receive);
		// Set to grey and not clickable. Nothing here makes the button clickable again.
		btn_confirm_receive.setText("请等待派单");
		btn_confirm_receive.setTextColor(context.getResources().getColor(R.color.text_light_gray));
		btn_confirm_receive.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
		btn_confirm_receive.setClickable(false);
		
		goods_list = (ListView)rootView.findViewById(R.id.goods_list);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return data.size();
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
				GoodsViewHolder holder;
				if (convertView == null) {
					view = mInflater.inflate(R.layout.item_order_goods, null);
					holder = new GoodsViewHolder(view);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (GoodsViewHolder) convertView.getTag();
				}
				Map<String, Object> map = data.get(position);
				UIUtils.setText(holder.goodsName, map.get("productName"));
				// Unlike the order-detail rows, the raw map values are passed here without
				// ValueUtils.getString.
				UIUtils.setGoodsNumX(holder.goodsNum, map.get("count"));
				UIUtils.setPrice(holder.goodsPrice, map.get("price"));
				UIUtils.loadImageFirst(context, holder.goodsPic, requestUrl, map.get("picIdList"));
				return view;
			}
		};
		goods_list.setAdapter(adapter);
	}

	private void refresh() {
		RemoteHelper.create(context).orderDispatchInfo(orderId, new Callback<Map<String, Object>>(){
			public void failure(RetrofitError error) {
				UIUtils.toastMsg(context, "获取派单商品信息失败, 请重试!");
			}
			@SuppressWarnings("unchecked")
			public void success(Map<String, Object> result, Response response) {
				// An empty result leaves every view and the current list unchanged.
				if(CollectionUtil.isNotEmpty(result)) {
					requestUrl = response.getUrl();
					UIUtils.setPrice(order_total_price, result.get("payMoney"));
					UIUtils.setPrice(delivery_fee, result.get("deliveryFee"));
					UIUtils.setInt(order_total_goods_num, result.get("allCount"));
					data = (List<Map<String, Object>>) result.get("orderProduct");
					// A missing "orderProduct" becomes an empty list, so getCount always has a
					// list to size.
					if(data == null) {
						data = new ArrayList<Map<String, Object>>();
					}
					adapter.notifyDataSetChanged();
					// 确定操作栏显示位置
					int itemHeight = (int) (64 * RuntimeContext.density);
					// itemHeight is a 64dp row in pixels, and listViewMaxItems is how many rows fit
					// between the title's bottom and the banner. Example: density 2 gives
					// itemHeight = 128; with screenHeight 1920, banner height 160 and title bottom
					// 200, listViewMaxItems = 1560 / 128 = 12 (integer division). getHeight() is 0
					// before the banner is laid out.
					int listViewMaxItems = (int)((RuntimeContext.screenHeight - order_confirm_banner.getHeight() - title.getBottom())/itemHeight);
					// Read before moving, so the banner is moved only when it sits in the other
					// container.
					ViewParent parent = order_confirm_banner.getParent();
					// For example, with listViewMaxItems 12, twelve products move the banner into
					// banner1 and eleven move it into banner2. The banner is removed from its old
					// container before being added, because a view can have only one parent.
					if(data.size() >= listViewMaxItems) {
						if(parent.equals(order_confirm_banner2)) {
							order_confirm_banner2.removeView(order_confirm_banner);
							order_confirm_banner2.setVisibility(View.GONE);
							order_confirm_banner1.addView(order_confirm_banner);
							order_confirm_banner1.setVisibility(View.VISIBLE);
						}
					} else {
						if(parent.equals(order_confirm_banner1)) {
							order_confirm_banner1.removeView(order_confirm_banner);
							order_confirm_banner1.setVisibility(View.GONE);
							order_confirm_banner2.addView(order_confirm_banner);
							order_confirm_banner2.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Only the back button is routed here.
	 */
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.back:
				onBack();
				break;

		}
	}
	
	/**
	 * Caches the four child views of an item_order_goods row, so recycled rows in getView skip
	 * findViewById.
	 */
	static class GoodsViewHolder {
		public TextView goodsName;
		public TextView goodsPrice;
		public TextView goodsNum;
		public ImageView goodsPic;
		public GoodsViewHolder(View view) {
			this.goodsName = (TextView)view.findViewById(R.id.my_order_goods_name);
			this.goodsPrice = (TextView)view.findViewById(R.id.my_order_goods_price);
			this.goodsNum = (TextView)view.findViewById(R.id.my_order_goods_num);
			this.goodsPic = (ImageView)view.findViewById(R.id.my_order_goods_pic);
		}
	}
	
}
