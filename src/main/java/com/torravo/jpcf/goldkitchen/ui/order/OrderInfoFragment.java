/*
 * Shows the details of one order, whose id comes from the fragment arguments, and lets the user go
 * back or pull down to reload it. onCreateView inflates the layout and initView wires up every
 * view, the pull listener and the goods adapter. After that, onResume and the pull gesture both
 * call refresh, which requests the order through RemoteHelper. On success the callback fills the
 * header fields, address and prices, stores the response URL in requestUrl and swaps in a new
 * goods list. The anonymous adapter reads that shared goods list and requestUrl each time it draws
 * a row.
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

import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshScrollView;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.utils.OrderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 已完成订单
 */
public class OrderInfoFragment extends BaseFragment {
	
	/**
	 * Read from the "orderId" argument in onCreate. It stays null when the fragment has no
	 * arguments and is passed unchanged to every request.
	 */
	private String orderId;
	
	/**
	 * URL of the last successful order response, passed to the image loader for each row. Rows
	 * drawn before the first success pass null.
	 */
	private String requestUrl;
	
	private View rootView;
	
	private View back;

	private TextView order_sn;

	private TextView order_status;

	private TextView order_time;

	private TextView pay_type;

	private TextView delivery_type;

	private TextView order_receiver;

	private TextView order_receiver_phone;

	private TextView order_receiver_address;

	private TextView order_amount_total;

	private TextView order_goods_amount_total;

	private TextView delivery_fee;
	
	private ListView goods_list;
	
	private PullToRefreshScrollView pullView;
	
	/**
	 * Starts empty so the adapter reports zero rows until the first response arrives. Each success
	 * replaces it with a new list rather than changing it in place.
	 */
	private List<Map<String, Object>> goods = new ArrayList<Map<String,Object>>();
	
	private BaseAdapter adapter;
	
	/**
	 * Assigned in initView and used by getView to inflate row layouts.
	 */
	LayoutInflater mInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		if(args != null){
			
			this.orderId = args.getString("orderId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.rootView = inflater.inflate(R.layout.fragment_order_info, container, false);

		// initView must run here, before onResume calls refresh, because the request callback uses
		// pullView and adapter, which initView creates.
		initView();

		return this.rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so coming back to this screen always fetches the order again.
		refresh();
	}

	private void initView(){

		mInflater = LayoutInflater.from(context);
		
		back = rootView.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBack();
			}
		});
		
		this.delivery_fee = (TextView) rootView.findViewById(R.id.delivery_fee);

		this.order_amount_total = (TextView) rootView.findViewById(R.id.order_amount_total);

		this.order_goods_amount_total = (TextView) rootView.findViewById(R.id.order_goods_amount_total);
		
		this.order_sn = (TextView) rootView.findViewById(R.id.order_sn);

		this.order_status = (TextView) rootView.findViewById(R.id.order_status);

		this.order_time = (TextView) rootView.findViewById(R.id.order_time);

		this.pay_type = (TextView) rootView.findViewById(R.id.pay_type);

		this.delivery_type = (TextView) rootView.findViewById(R.id.delivery_type);

		this.order_receiver = (TextView) rootView.findViewById(R.id.order_receiver);

		this.order_receiver_phone = (TextView) rootView.findViewById(R.id.order_receiver_phone);

		this.order_receiver_address = (TextView) rootView.findViewById(R.id.order_receiver_address);

        pullView = (PullToRefreshScrollView) rootView.findViewById(R.id.scroll_view);

        // The pull gesture uses the same refresh path as onResume, and both callback branches end
        // the pull animation.
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {

                refresh();
            }
        });

		this.goods_list = (ListView) rootView.findViewById(R.id.goods_list);
		
		adapter = new BaseAdapter() {

			@Override
			public Map<String, Object> getItem(int position) {

				return goods.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Rows carry no real id; every position returns 0.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				GoodsViewHolder vh = null;
				
				// A holder is created and stored as the tag only for newly inflated rows. Recycled
				// rows reuse their holder, so every field must be set on each call to overwrite
				// the previous item's values.
				if (convertView == null) {
					
					convertView = mInflater.inflate(R.layout.item_order_goods, null);
					
					vh = new GoodsViewHolder(convertView);
					
					convertView.setTag(vh);
					
				} else {
					
					vh = (GoodsViewHolder) convertView.getTag();
				}
				
				Map<String, Object> map = getItem(position);
				
				UIUtils.setText(vh.goodsName, ValueUtils.getString(map.get("productName")));
				
				UIUtils.setGoodsNumX(vh.goodsNum, ValueUtils.getString(map.get("count")));
				
				UIUtils.setPrice(vh.goodsPrice, ValueUtils.getString(map.get("price")));
				
                // Passes the raw "picIdList" value along with the stored response URL; picking and
                // loading the image is left to UIUtils.
                UIUtils.loadImageFirst(context, vh.goodsPic, requestUrl, map.get("picIdList"));
				
				return convertView;
			}

			@Override
			public int getCount() {
				
				return goods.size();
			}
		};
		
		goods_list.setAdapter(adapter);
	}
	
	private void refresh(){
		
		RemoteHelper.create(context).orderInfo(orderId, new Callback<Map<String, Object>>() {
			
			@Override
			public void success(Map<String, Object> order, Response response) {
				
				// The pull animation is stopped before any view is filled.
				pullView.onRefreshComplete();

                requestUrl = response.getUrl();

				UIUtils.setText(order_sn, order.get("orderId"));
				
				UIUtils.setText(order_status, OrderUtils.getCompletedStatusDesc(order.get("status")));
				
				UIUtils.setTime(order_time, order.get("orderTime"));
				
				UIUtils.setText(pay_type, OrderUtils.getPayTypeDesc(order.get("payType")));

				OrderUtils.setDeliveryType(delivery_type, order);

				// When "address" is absent, the three receiver fields keep whatever text they
				// already showed.
				Map<String, Object> address = (Map<String, Object>) order.get("address");
				
				if(address != null){
					
					UIUtils.setText(order_receiver, address.get("receiver"));
					
					UIUtils.setText(order_receiver_phone, address.get("mobilePhone"));
					
					// String concatenation turns a missing part into the text "null", so a first
					// part "A" with no second part displays as "A null".
					UIUtils.setText(order_receiver_address, address.get("adressPart1") + " " + address.get("adressPart2"));
				}
				
				// The order total, goods subtotal and delivery fee are each formatted separately
				// from their own keys; none is computed from the others.
				UIUtils.setPrice(order_amount_total, order.get("payMoney"));

				UIUtils.setPrice(order_goods_amount_total, order.get("allMoney"));
				
				UIUtils.setPrice(delivery_fee, order.get("deliveryFee"));
				
				// The adapter reads the goods field on every call, so replacing the list here is
				// enough, but notifyDataSetChanged must follow for the list view to pick up the
				// new rows. A missing "products" becomes an empty list, so getCount never calls
				// size() on null.
				goods = (List<Map<String, Object>>) order.get("products");
				if(goods == null) {
					goods = new ArrayList<Map<String, Object>>();
				}
				
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void failure(RetrofitError error) {

                // On failure the header fields and goods list keep their previous contents, and
                // only a toast is shown.
                pullView.onRefreshComplete();
				
				UIUtils.toastMsg(context, "获取订单信息失败, 请重试!");
			}
		});
		
	}
	
	/**
	 * Caches the four row views, found once per inflated row, so that getView avoids repeating
	 * findViewById lookups when a row is recycled.
	 */
	static class GoodsViewHolder{
		
		public TextView goodsName;
		
		public TextView goodsPrice;
		
		public TextView goodsNum;
		
		public ImageView goodsPic;
		
		public GoodsViewHolder(View v){
			
			goodsName = (TextView) v.findViewById(R.id.my_order_goods_name);
			
			goodsPrice = (TextView) v.findViewById(R.id.my_order_goods_price);
			
			goodsNum = (TextView) v.findViewById(R.id.my_order_goods_num);
			
			goodsPic = (ImageView) v.findViewById(R.id.my_order_goods_pic);
		}
	}
}
