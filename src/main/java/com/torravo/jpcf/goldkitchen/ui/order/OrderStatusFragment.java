/*
 * Shows the progress of one order as four steps (ordered, stocking, delivering, completed) by
 * fetching the order's status from the remote API and sorting its sub-orders into three grid
 * lists, one for each later step. onCreate reads the order id, order time and delivery type from
 * the arguments. initView builds adapters that read the list fields. Each successful refresh
 * rebuilds those lists, recomputes the dispatch flag, and then updates banners, step icons and
 * grids. While the fragment is resumed, each such response schedules another request one second
 * later, until nothing is stocking or delivering and dispatch is done. Tapping a cell opens its
 * sub-order screen, and tapping its marker opens the shop map.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.GifView;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshScrollView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.Consts;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.ui.home.ShopInMapFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles clicks for the back button, the ordered banner and the ordered animation. Grid items and
 * shop markers get their own listeners.
 */
public class OrderStatusFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Kept from onCreateView so the adapters can inflate grid cells later.
	 */
	private LayoutInflater mInflater;
	private View rootView, back, ordered_detail_banner, order_stock_detail_banner, order_delivery_detail_banner, order_complated_detail_banner;
	private ImageView ordered_status_pic, order_stock_status_pic, order_delivery_status_pic, order_complated_status_pic;
	// 已下单
	private GifView ordered_gif;
	private TextView ordered_time;
	// 备货中
	private GridView order_stock_gridview;
	/**
	 * Sub-orders that are currently stocking. Each successful refresh replaces all three list
	 * fields with fresh lists, so the adapters read the fields through getItem and getCount rather
	 * than holding on to a list.
	 */
	private List<Map<String, Object>> stock_shops;
	private BaseAdapter stockAdapter;
	// 配送中/地址点
	private GridView order_delivery_gridview;
	private List<Map<String, Object>> delivery_shops;
	private BaseAdapter deliveryAdapter;
	// 已完成
	private GridView order_complated_gridview;
	private List<Map<String, Object>> completed_shops;
	private BaseAdapter completedAdapter;

	private PullToRefreshScrollView pull_refresh_view;

	/**
	 * Filled from the arguments. Each successful response overwrites deliveryType, and the step
	 * labels and the delivery adapter compare it with the delivery-type constants.
	 */
	private String orderId, orderTime, deliveryType;
	/**
	 * Null until the first successful response. The marker listener sends it to the map screen as
	 * JSON.
	 */
	private Map<String, Object> userAddress;
	/**
	 * Stops repeated marker taps from opening several map screens. onResume sets it back to true.
	 */
	private boolean markerClickable = true;
	/**
	 * True once the response's dispatch status equals the dispatch-complete constant. It is one of
	 * the three conditions in isCompleted.
	 */
	private boolean isDoneDispatch = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			orderId = args.getString("orderId");
			orderTime = args.getString("orderTime");
			deliveryType = args.getString("deliveryType");// 3=门店自提
		}
		// Creates the three lists before onCreateView attaches the adapters, so getCount never
		// sees a null list before the first response arrives.
		initData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_order_status, container, false);
		mInflater = inflater;
		initView();
		return rootView;
	}

	private void initView() {
		back = rootView.findViewById(R.id.back);
		back.setOnClickListener(this);

		// Runs before any response, so it uses the delivery type from the arguments. refresh calls
		// it again once the server's value is known.
		refreshStepInfo();

		ordered_detail_banner = rootView.findViewById(R.id.ordered_detail_banner);
		order_stock_detail_banner = rootView.findViewById(R.id.order_stock_detail_banner);
		order_delivery_detail_banner = rootView.findViewById(R.id.order_delivery_detail_banner);
		order_complated_detail_banner = rootView.findViewById(R.id.order_complated_detail_banner);

		// Only the ordered banner is clickable. doOrderStatus just shows or hides the other three
		// banners.
		ordered_detail_banner.setOnClickListener(this);

		ordered_status_pic = (ImageView) rootView.findViewById(R.id.ordered_status_pic);
		order_stock_status_pic = (ImageView) rootView.findViewById(R.id.order_stock_status_pic);
		order_delivery_status_pic = (ImageView) rootView.findViewById(R.id.order_delivery_status_pic);
		order_complated_status_pic = (ImageView) rootView.findViewById(R.id.order_complated_status_pic);

		// 已完成
		completedAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ShopViewHolder viewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_order_status, null);
					viewHolder = new ShopViewHolder(convertView);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ShopViewHolder) convertView.getTag();
				}
				viewHolder.shop_image.setImageResource(R.drawable.status_complate);

				final Map<String, Object> orderSub = getItem(position);
				// Each sub-order carries its shop under endpointEv, and this cast assumes that map
				// is present.
				final Map<String, Object> shopInfo = (Map<String, Object>) orderSub.get("endpointEv");

				UIUtils.setText(viewHolder.shop_name, shopInfo.get("name"));
				UIUtils.setCallPhone(context, viewHolder.shop_phone, shopInfo.get("telNo"));

				// Copies endpointNo under the endpointCode key inside the sub-order's own map, so
				// the added key stays in the list data and travels with the shop to the map
				// screen.
				shopInfo.put("endpointCode", shopInfo.get("endpointNo"));
				// Sets the marker listener again on every getView, so a recycled cell always opens
				// the shop at its current position.
				shopShowInMap(viewHolder.shop_marker, shopInfo);

				viewHolder.shop_status.setText(context.getResources().getString(R.string.order_status4));

				UIUtils.setTime(viewHolder.shop_status_time, orderSub.get("userFinishTime"));
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				// Item ids are unused, because the click listeners look items up by position.
				return 0;
			}

			@Override
			public Map<String, Object> getItem(int position) {
				return completed_shops.get(position);
			}

			@Override
			public int getCount() {
				return completed_shops.size();
			}
		};
		order_complated_gridview = (GridView) rootView.findViewById(R.id.order_complated_gridview);
		order_complated_gridview.setAdapter(completedAdapter);
		order_complated_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> subOrder = (Map<String, Object>) parent.getAdapter().getItem(position);
				Bundle extras = getExtras(subOrder);
				// Each grid passes its own status label to the sub-order screen: completed receipt
				// here, confirm receipt for delivering, and wait for delivery for stocking.
				extras.putString("status", "已完成收货");
				startActivity(OrderSubInfoFragment.class, extras);
			}
		});

		// 配送中
		deliveryAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				GifViewHolder viewHolder;
				if (convertView == null) {
					// Delivery cells use their own layout, whose image is an animated GifView, so
					// they need the other holder type.
					convertView = mInflater.inflate(R.layout.item_order_status_gifview, null);
					viewHolder = new GifViewHolder(convertView);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (GifViewHolder) convertView.getTag();
				}

				final Map<String, Object> orderSub = getItem(position);

				viewHolder.shop_image.setMovieResource(R.drawable.status_delivery);

				final Map<String, Object> shopInfo = (Map<String, Object>) orderSub.get("endpointEv");

				UIUtils.setText(viewHolder.shop_name, shopInfo.get("name"));
				UIUtils.setCallPhone(context, viewHolder.shop_phone, shopInfo.get("telNo"));

				shopInfo.put("endpointCode", shopInfo.get("endpointNo"));
				shopShowInMap(viewHolder.shop_marker, shopInfo);

				viewHolder.shop_status.setText(context.getResources().getString(R.string.order_status3));

				// In store-pickup mode the cell shows the shop address. Otherwise it shows the
				// shipment time and the predicted duration.
				final boolean isPickedUpInStores = Consts.Order.DeliveryType.Picked_Up_In_Stores.equals(deliveryType);//门店自提

				// Shows either the pickup line or the delivery line of the cell, depending on the
				// mode.
				UIUtils.toggle(isPickedUpInStores, viewHolder.picked_up_line, viewHolder.delivery_line);

				if (isPickedUpInStores) {
					UIUtils.setText(viewHolder.shop_address, shopInfo.get("address"));
				} else {
					UIUtils.setTime(viewHolder.shop_status_time, orderSub.get("shipmentTime"));
					UIUtils.setInt(viewHolder.expect_time, orderSub.get("shipmentDurationPredict"));
					// The predicted duration is in days for cloud direct supply and in minutes for
					// every other non-pickup type. For example, a value of 2 shows as 2 天 or as 2
					// 分钟.
					if (Consts.Order.DeliveryType.Cloud_Direct_Supply.equals(deliveryType)) {
						UIUtils.setText(viewHolder.expect_time_unit, "天");
					} else {
						UIUtils.setText(viewHolder.expect_time_unit, "分钟");
					}
				}

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Map<String, Object> getItem(int position) {
				return delivery_shops.get(position);
			}

			@Override
			public int getCount() {
				return delivery_shops.size();
			}
		};
		order_delivery_gridview = (GridView) rootView.findViewById(R.id.order_delivery_gridview);
		order_delivery_gridview.setAdapter(deliveryAdapter);
		order_delivery_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> subOrder = (Map<String, Object>) parent.getAdapter().getItem(position);
				Bundle extras = getExtras(subOrder);
				extras.putString("status", "确认收货");
                // Only the delivering grid marks the sub-order screen as a receipt confirmation.
                extras.putBoolean("forConfirm", true);
				startActivity(OrderSubInfoFragment.class, extras);
			}
		});

		// 备货中
		stockAdapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ShopViewHolder viewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_order_status, null);
					viewHolder = new ShopViewHolder(convertView);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ShopViewHolder) convertView.getTag();
				}
				viewHolder.shop_image.setImageResource(R.drawable.status_stock);

				final Map<String, Object> orderSub = getItem(position);
				final Map<String, Object> shopInfo = (Map<String, Object>) orderSub.get("endpointEv");

				UIUtils.setText(viewHolder.shop_name, shopInfo.get("name"));
				UIUtils.setCallPhone(context, viewHolder.shop_phone, shopInfo.get("telNo"));

				shopInfo.put("endpointCode", shopInfo.get("endpointNo"));
				shopShowInMap(viewHolder.shop_marker, shopInfo);

				viewHolder.shop_status.setText(context.getResources().getString(R.string.order_status2));

				UIUtils.setTime(viewHolder.shop_status_time, orderSub.get("stockingTime"));
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Map<String, Object> getItem(int position) {
				return stock_shops.get(position);
			}

			@Override
			public int getCount() {
				return stock_shops.size();
			}
		};
		order_stock_gridview = (GridView) rootView.findViewById(R.id.order_stock_gridview);
		order_stock_gridview.setAdapter(stockAdapter);
		order_stock_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> subOrder = (Map<String, Object>) parent.getAdapter().getItem(position);
				Bundle extras = getExtras(subOrder);
				extras.putString("status", "请等待配送");
				startActivity(OrderSubInfoFragment.class, extras);
			}
		});

		ordered_gif = (GifView) rootView.findViewById(R.id.ordered_gif);
		ordered_gif.setMovieResource(R.drawable.status_ordered);
		// The animation and the ordered banner both reach the same dispatch-info branch in
		// onClick.
		ordered_gif.setOnClickListener(this);

		ordered_time = (TextView) rootView.findViewById(R.id.ordered_time);
		// The order time comes only from the arguments, and refresh never updates it.
		UIUtils.setTime(ordered_time, orderTime);

		pull_refresh_view = (PullToRefreshScrollView) rootView.findViewById(R.id.pull_refresh_view);
		pull_refresh_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull sends the same request as the polling. Both the success and the failure
				// callbacks close the pull indicator.
				refresh();
			}
		});
	}

	/**
	 * Renames steps three and four for store pickup. For any other type the labels stay as the
	 * layout defines them.
	 */
	private void refreshStepInfo() {
		// 3=门店自提
		if (Consts.Order.DeliveryType.Picked_Up_In_Stores.equals(deliveryType)) {
			UIUtils.setText((TextView) rootView.findViewById(R.id.order_step3), "去提货");
			UIUtils.setText((TextView) rootView.findViewById(R.id.order_step4), "提货完成");
		}
	}

	private void shopShowInMap(ImageView shop_marker, final Map<String, Object> shopInfo) {
		shop_marker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickable) {
					// Cleared before the map screen starts, so a second tap does nothing until
					// onResume sets it again.
					markerClickable = false;

					Bundle extras = new Bundle();
					extras.putBoolean("titleShow", true);
					// Both the shop map and the user address go to the map screen as JSON strings.
					extras.putString("info", new Gson().toJson(shopInfo));// shopInfo
					extras.putString("address", new Gson().toJson(userAddress));// userAddress
					startActivity(ShopInMapFragment.class, extras);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the markers and restarts polling, including after returning from any screen
		// opened here.
		markerClickable = true;
		refresh();
	}

	@Override
	public void onPause() {
		// Stops the pending poll while the fragment is not visible, and an answer still on its way
		// schedules no other (triggerRefresh). onResume starts polling again through refresh().
		handler.removeCallbacks(refreshRunnable);
		super.onPause();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. refreshRunnable and
	 * triggerRefresh post through it.
	 */
	private Handler handler = new Handler();
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// If the order has completed in the meantime, removes any other pending post of this
			// runnable and sends no request.
			if (isCompleted()) {
				handler.removeCallbacks(this);
			} else {
				refresh();
			}
		}
	};

	private void triggerRefresh() {
		if (!isCompleted() && isResumed()) {
			// Reschedules only while the order is not complete and the screen is shown.
			handler.postDelayed(refreshRunnable, 1000);
		}
	}

	private boolean isCompleted() {
		// Complete means no sub-order is stocking or delivering and dispatch is done. For example,
		// one completed sub-order while dispatch is still running gives false, so polling
		// continues.
		return CollectionUtil.isEmpty(stock_shops) && CollectionUtil.isEmpty(delivery_shops) && isDoneDispatch;
	}

	private void refresh() {
		RemoteHelper.create(context).orderStatus(orderId, new Callback<Map<String, Object>>() {
			@Override
			public void failure(RetrofitError error) {
				// A failed request schedules nothing, so polling stops until onResume or a pull
				// starts it again.
				pull_refresh_view.onRefreshComplete();
			}

			@Override
			public void success(Map<String, Object> result, Response response) {
				pull_refresh_view.onRefreshComplete();
				// An empty result leaves the lists, icons and grids as they were.
				if (CollectionUtil.isNotEmpty(result)) {

					// Starts from new lists, so each response fully replaces the previous
					// grouping.
					initData();

					deliveryType = (String) result.get("deliveryType");
					userAddress = (Map<String, Object>) result.get("address");

					refreshStepInfo();

					List<Map<String, Object>> orderSubs = (List<Map<String, Object>>) result.get("orderSubList");
					// Assumes orderSubList is present. Each sub-order goes into at most one list.
					for (Map<String, Object> orderSub : orderSubs) {
						// The else-if test reads as: send status delivering, or send status
						// completed together with status 1, because && binds tighter than ||. A
						// sub-order that matches no branch, for example completed send status with
						// status 0, appears in no grid.
						String sendStatus = (String) orderSub.get("sendStatus");
						String status = (String) orderSub.get("status");
						// Status 2 is checked first, so a completed sub-order lands in the
						// completed list whatever its send status is.
						if ("2".equals(status)) {// 已完成
							completed_shops.add(orderSub);
						} else if (Consts.Order.SendStatus.Delivery.equals(sendStatus)//配送中
								|| Consts.Order.SendStatus.Complated.equals(sendStatus) && "1".equals(status)//确认收货
						) {
							delivery_shops.add(orderSub);
						} else if (Consts.Order.SendStatus.Stocking.equals(sendStatus)) {// 备货中
							stock_shops.add(orderSub);
						}
					}
					isDoneDispatch = Consts.Order.DispatchStatus.DispatchComplated.equals(result.get("dispatchStatus"));
					// The ordered banner stays visible only while dispatch is still running.
					UIUtils.toggle(ordered_detail_banner, !isDoneDispatch);

					// Runs after the lists and the dispatch flag are set, because it reads the
					// lists.
					doOrderStatus();

					// All three grids are notified because all three lists were replaced.
					stockAdapter.notifyDataSetChanged();
					deliveryAdapter.notifyDataSetChanged();
					completedAdapter.notifyDataSetChanged();

					// Each successful response while the screen is shown schedules the next one,
					// which forms a one-second polling chain. An empty result does not reschedule.
					triggerRefresh();
				}
			}
		});
	}

	/**
	 * Builds the extras shared by all three grids for the sub-order screen; the callers add the
	 * status label. The endpointName cast assumes each sub-order carries its endpointEv map.
	 */
	private Bundle getExtras(Map<String, Object> orderSub) {
		Bundle extras = new Bundle();
		extras.putString("orderId", orderId);
		extras.putString("subOrderId", (String) orderSub.get("id"));
		extras.putString("endpointName", (String) ((Map<String, Object>) orderSub.get("endpointEv")).get("name"));
		return extras;
	}

	private void doOrderStatus() {
		// Each detail banner is shown only when its list holds at least one sub-order.
		UIUtils.toggle(order_complated_detail_banner, CollectionUtil.isNotEmpty(completed_shops));
		UIUtils.toggle(order_delivery_detail_banner, CollectionUtil.isNotEmpty(delivery_shops));
		UIUtils.toggle(order_stock_detail_banner, CollectionUtil.isNotEmpty(stock_shops));

		// Picks the furthest step any sub-order has reached. The cases have no break on purpose,
		// so reaching a later step also lights every earlier one. For example, with
		// completed_shops empty and delivery_shops non-empty the value is 3, which lights the
		// delivery and stock icons. The ordered icon below is always lit, even in case 1.
		switch (CollectionUtil.isNotEmpty(completed_shops) ? 4 :
				CollectionUtil.isNotEmpty(delivery_shops) ? 3 :
						CollectionUtil.isNotEmpty(stock_shops) ? 2 : 1) {
			case 4:
				order_complated_status_pic.setImageResource(R.drawable.order_status_on);
			case 3:
				order_delivery_status_pic.setImageResource(R.drawable.order_status_on);
			case 2:
				order_stock_status_pic.setImageResource(R.drawable.order_status_on);
		}
		ordered_status_pic.setImageResource(R.drawable.order_status_on);
	}

	@Override
	public void onClick(View v) {
		// The banner and the animation share one branch that opens the dispatch info for the whole
		// order.
		switch (v.getId()) {
			case R.id.back:
				onBack();
				break;
			case R.id.ordered_detail_banner:
			case R.id.ordered_gif:
				Bundle extras = new Bundle();
				extras.putString("orderId", orderId);
				extras.putString("titleText", "派单中商品信息");
				startActivity(OrderDispatchInfoFragment.class, extras);
				break;
		}
	}

	private void initData() {
		// Also runs at the start of every successful response.
		stock_shops = new ArrayList<>();
		delivery_shops = new ArrayList<>();
		completed_shops = new ArrayList<>();
	}

	/**
	 * Holds the views of a delivery cell. A recycled cell gets its holder back from the view tag.
	 */
	static class GifViewHolder {
		public GifView shop_image;
		public ImageView shop_phone, shop_marker;
		public TextView shop_name, shop_address, shop_status, shop_status_time, expect_time, expect_time_unit;
		public View delivery_line, picked_up_line;//配送、自提模式显示隐藏所用

		public GifViewHolder(View view) {
			shop_image = (GifView) view.findViewById(R.id.shop_image);
			shop_phone = (ImageView) view.findViewById(R.id.shop_phone);
			shop_marker = (ImageView) view.findViewById(R.id.shop_marker);
			shop_name = (TextView) view.findViewById(R.id.shop_name);
			shop_address = (TextView) view.findViewById(R.id.shop_address);
			shop_status = (TextView) view.findViewById(R.id.shop_status);
			shop_status_time = (TextView) view.findViewById(R.id.shop_status_time);
			expect_time = (TextView) view.findViewById(R.id.expect_time);
			expect_time_unit = (TextView) view.findViewById(R.id.expect_time_unit);
			delivery_line = view.findViewById(R.id.delivery_line);
			picked_up_line = view.findViewById(R.id.picked_up_line);
		}
	}

	/**
	 * Holds the views of a stocking or completed cell. The two adapters that use it differ only in
	 * the image, the status text and the time field they set.
	 */
	static class ShopViewHolder {
		public ImageView shop_image, shop_phone, shop_marker;
		public TextView shop_name, shop_status, shop_status_time;

		public ShopViewHolder(View view) {
			shop_image = (ImageView) view.findViewById(R.id.shop_image);
			shop_phone = (ImageView) view.findViewById(R.id.shop_phone);
			shop_marker = (ImageView) view.findViewById(R.id.shop_marker);
			shop_name = (TextView) view.findViewById(R.id.shop_name);
			shop_status = (TextView) view.findViewById(R.id.shop_status);
			shop_status_time = (TextView) view.findViewById(R.id.shop_status_time);
		}
	}
}
