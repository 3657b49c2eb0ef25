/*
 * Lists nearby shops (Endpoint items) and switches between a pull-to-refresh list and an embedded
 * ShopInMapFragment through a two-button tab group. refresh queries searchEndpoints with the
 * stored user coordinates. When no location is stored, it starts the Baidu location client, and
 * the first non-null fix triggers the same query with that fix's coordinates. Both paths replace
 * listitem and notify the adapter, which reads that list directly. Tapping a row opens a separate
 * ShopInMapFragment screen with the shop and the user's address serialized to JSON.
 */
package com.torravo.jpcf.goldkitchen.ui.home;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshListView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Endpoint;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ShopFragment extends BaseFragment implements OnClickListener,
		BDLocationListener {

	private View rootView;
	private LayoutInflater mInflater;
	/**
	 * Arguments this screen was opened with. They are handed unchanged to the embedded map
	 * fragment.
	 */
	private Bundle extrasFromHome;

	private PullToRefreshListView mPullRefreshView;
	private ListView shop_listview;
	private BaseAdapter adapter;
	/**
	 * Replaced wholesale by each successful response rather than filled in place. The adapter
	 * reads this field on every call, so the swap followed by notifyDataSetChanged updates the
	 * list.
	 */
	private List<Endpoint> listitem = new ArrayList<Endpoint>();

	private View shop_list_container;
	private FrameLayout shop_in_map_container;

	private ShopInMapFragment shopInMapFragment;
	private RadioGroup tab_shop_group;
	private RadioButton tab_shop_in_map, tab_shop_list;

	/**
	 * Null until the first refresh made without a stored location. startUserLocation and onDestroy
	 * stop it.
	 */
	protected LocationClient mLocClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extrasFromHome = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		rootView = inflater.inflate(R.layout.fragment_shop_list, container,
				false);
		initView();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	}

	private void initView() {
		shop_list_container = rootView.findViewById(R.id.shop_list_container);
		shop_in_map_container = (FrameLayout) rootView
				.findViewById(R.id.shop_in_map_container);

		rootView.findViewById(R.id.back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onBack();
					}
				});

		// The map fragment goes into its container once, unless the fragment manager already holds
		// it (a recreated view), and it receives the arguments this screen was opened with.
		shopInMapFragment = (ShopInMapFragment) fm.findFragmentByTag("shopInMapFragment");
		if (shopInMapFragment == null) {
			shopInMapFragment = new ShopInMapFragment();
			FragmentTransaction transaction = fm.beginTransaction();
			shopInMapFragment.setArguments(extrasFromHome);
			transaction.add(R.id.shop_in_map_container, shopInMapFragment,
					"shopInMapFragment");
			transaction.commit();
		}

		mPullRefreshView = (PullToRefreshListView) rootView
				.findViewById(R.id.shop_list);
		mPullRefreshView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						refresh();
					}
				});

		shop_listview = mPullRefreshView.getRefreshableView();
		// A recycled row reuses the ViewHolder kept in its tag, so the child views are looked up
		// only once per inflated row. getItemId returns 0 for every position.
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder vh;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_shop, null);
					vh = new ViewHolder(convertView);
					convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}

				Endpoint info = getItem(position);
				
				UIUtils.setShopNameAndBg(vh.shopname, vh.shop_logo_bg, info.getName(), info.getEntity());
				UIUtils.setShopCode(vh.shop_code, info.getEndpointCode());
				UIUtils.setText(vh.address, info.getAddress());
				// The distance is formatted by ValueUtils.getDistance before display.
				UIUtils.setText(vh.distance, ValueUtils.getDistance(info
						.getDistance()));

				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Endpoint getItem(int position) {
				return listitem.get(position);
			}

			@Override
			public int getCount() {
				return listitem.size();
			}
		};
		shop_listview.setAdapter(adapter);

		shop_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The clicked shop and the user's address are passed to the new screen as Gson
				// JSON strings, since the Bundle only carries simple values. That instance gets
				// titleShow true, while the embedded one gets the home arguments.
				Endpoint info = (Endpoint) parent.getAdapter().getItem(position);
				Bundle extras = new Bundle();
				extras.putBoolean("titleShow", true);
				extras.putString("info", new Gson().toJson(info));
				extras.putString("address",
						new Gson().toJson(RuntimeContext.getUserAddress()));
				startActivity(ShopInMapFragment.class, extras);
			}
		});

		tab_shop_group = (RadioGroup) rootView.findViewById(R.id.tab_shop_group);
		tab_shop_in_map = (RadioButton) rootView.findViewById(R.id.tab_shop_in_map);
		tab_shop_list = (RadioButton) rootView.findViewById(R.id.tab_shop_list);

		tab_shop_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The map tab only swaps which container is visible. The list tab also calls
				// refresh, so the list is fetched again each time it is shown.
				switch (checkedId) {
				case R.id.tab_shop_in_map:
					tab_shop_in_map.setTextColor(context.getResources()
							.getColor(R.color.text_white));
					tab_shop_list.setTextColor(context.getResources().getColor(
							R.color.global_green));
					UIUtils.toggle(shop_in_map_container, shop_list_container);
					break;
				case R.id.tab_shop_list:
					tab_shop_list.setTextColor(context.getResources().getColor(
							R.color.text_white));
					tab_shop_in_map.setTextColor(context.getResources()
							.getColor(R.color.global_green));
					UIUtils.toggle(shop_list_container, shop_in_map_container);
					refresh();
					break;
				}
			}
		});
		
		// Clicking the first tab in the layout checks it, which fires the listener above. This
		// sets the initial tab colors and visible container, and it loads data if that tab is the
		// list.
		tab_shop_group.getChildAt(0).performClick();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops the location client so it does not keep polling after this fragment is gone.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onDestroy();
	}

	private void refresh() {
		// Without a stored location no request is made here. The list is filled later from
		// onReceiveLocation, which also ends the pull-to-refresh indicator.
		if (RuntimeContext.hasLocation()) {
			RemoteHelper.create(context).searchEndpoints(RuntimeContext.getUserLongitude(), RuntimeContext.getUserLatitude(), 
							new Callback<List<Endpoint>>() {

								@Override
								public void failure(RetrofitError error) {
									mPullRefreshView.onRefreshComplete();
									UIUtils.toastMsg(context, "获取商店列表失败, 请重试!");
								}

								@Override
								public void success(List<Endpoint> result,
										Response response) {
									mPullRefreshView.onRefreshComplete();
									listitem = result;
									
									// The empty view with its message is only set when a response
									// returns no shops.
									if (CollectionUtil.isEmpty(result)) {
										mPullRefreshView.setEmptyView(UIUtils.getEmptyView(context, R.drawable.empty_shop, "当前位置暂未开通服务, 敬请期待!"));
									}
									adapter.notifyDataSetChanged();
								}
							});
		} else {
			startUserLocation();
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * A new client is created on each call, and the previous one is stopped. It polls every 1000 ms
	 * with GPS on and returns bd09ll coordinates until the first fix or onDestroy stops it.
	 */
	private void startUserLocation() {
		if (mLocClient != null) {
			mLocClient.stop();
		}
		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 是否打开GPS
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);// 设置发起定位请求的间隔时间为1000ms
		mLocClient.setLocOption(option);
		// 定位回调receviced
		mLocClient.start();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// A null fix is ignored and the client keeps polling every 1000 ms. The first non-null fix
		// stops it and runs a single query. Unlike refresh, this path shows no toast on failure
		// and sets no empty view.
		if (location != null) {
			mLocClient.stop();

			RemoteHelper.create(context).searchEndpoints(
					String.valueOf(location.getLongitude()),
					String.valueOf(location.getLatitude()),
					new AdapterCallback<List<Endpoint>>() {
						@Override
						public void success(List<Endpoint> result,
								Response response) {
							mPullRefreshView.onRefreshComplete();
							listitem = result;
							adapter.notifyDataSetChanged();
						}

						@Override
						public void failure(RetrofitError error) {
							mPullRefreshView.onRefreshComplete();
						}
					});
		}
	}
	
	/**
	 * Holds the subviews of one item_shop row so getView can bind them without searching the row
	 * again.
	 */
	static class ViewHolder {
        public ImageView shop_logo_bg;
        public TextView shopname;
        public TextView shop_code;
        public TextView address;
        public TextView distance;
        
        public ViewHolder(View rootView) {
        	shop_logo_bg = (ImageView) rootView.findViewById(R.id.shop_logo_bg);
        	shopname = (TextView) rootView.findViewById(R.id.shopname);
        	shop_code = (TextView) rootView.findViewById(R.id.shop_code);
        	address = (TextView) rootView.findViewById(R.id.address);
        	distance = (TextView) rootView.findViewById(R.id.distance);
        }
    }
}
