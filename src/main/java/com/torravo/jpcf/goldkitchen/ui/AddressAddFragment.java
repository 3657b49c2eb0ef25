/*
 * Screen for entering a new delivery address. When the view is created it starts the location
 * client. The first fix fills the area text and the coordinates, and a reverse geocode supplies
 * the text when the fix has none; a location search dialog can overwrite both. Saving validates
 * the form, posts the address, reloads the address list and closes the activity, and it retries
 * only when the connection ended early.
 */
package com.torravo.jpcf.goldkitchen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.api.module.Location;

import java.io.EOFException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddressAddFragment extends BaseFragment implements
		View.OnClickListener, BDLocationListener, OnGetGeoCoderResultListener {

	/**
	 * Created in onCreate and released in onDestroy; a successful reverse geocode may have stopped
	 * mLocClient before then.
	 */
	protected LocationClient mLocClient;
	protected GeoCoder mSearch = null;

	private View rootView;

	private View btn_save_and_use;
	private View back;

	private EditText receiver;
	private EditText receiver_phone;
	private EditText receiver_address;
	private TextView receiver_area;

	private String address;
	private String longitude;
	private String latitude;
	private String city;
	/**
	 * Lets only the first location fix count; later fixes from the repeating scan are ignored.
	 */
	private boolean isFirstLoad = true;
	/**
	 * Counts failed save attempts in a row; it is reset after a successful save and reload.
	 */
	private int tryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocClient = new LocationClient(context);
		mLocClient.registerLocationListener(this);

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	@Override
	public void onDestroy() {
		mLocClient.stop();
		mSearch.destroy();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_address_add, container,
				false);

		btn_save_and_use = rootView.findViewById(R.id.btn_save_and_use);
		back = rootView.findViewById(R.id.back);
		receiver = (EditText) rootView.findViewById(R.id.receiver);
		receiver_phone = (EditText) rootView.findViewById(R.id.receiver_phone);
		receiver_area = (TextView) rootView.findViewById(R.id.receiver_area);
		receiver_address = (EditText) rootView
				.findViewById(R.id.receiver_address);

		receiver_phone.setText(RuntimeContext.getUserTelephone());
		btn_save_and_use.setOnClickListener(this);
		back.setOnClickListener(this);
		receiver_area.setOnClickListener(this);

		// 定位当前地点
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Asks for a new fix every 1000 ms. The client keeps running until a reverse geocode
		// succeeds or the fragment is destroyed, even though only the first fix is used.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);

		mLocClient.setLocOption(option);
		mLocClient.start();

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBack();
			break;
		case R.id.receiver_area: // 搜索地点
			SearchLocationDlgFragment searchDlg = new SearchLocationDlgFragment() {
				@Override
				public void initCity() {
					// Uses the city from the first fix, which is null if no fix has arrived before
					// the dialog opens.
					setCity(AddressAddFragment.this.city); // 默认为当前城市
				}

				@Override
				public void onSelectedSearchResult(String sAddress,
						String sLongitude, String sLatitude) {
					// A chosen search result replaces both the area text and the coordinates that
					// the save step sends.
					AddressAddFragment.this.address = sAddress;
					AddressAddFragment.this.longitude = sLongitude;
					AddressAddFragment.this.latitude = sLatitude;
					AddressAddFragment.this.receiver_area.setText(AddressAddFragment.this.address);
				}
			};
			searchDlg.show(this.getChildFragmentManager(), "searchDlg");
			break;
		case R.id.btn_save_and_use: // 保存地址
			doAddress();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the fields in a fixed order and shows a message for the first that fails: name,
	 * phone, area, coordinates, then detailed address.
	 */
	private void doAddress() {
		
		String nameText = receiver.getText().toString();
		String phoneText = receiver_phone.getText().toString();
		
		String areaText = receiver_area.getText().toString();
		String addressText = receiver_address.getText().toString();
		
		if(StringUtils.isBlank(nameText)) {
			toastMsg("请输入收件人姓名");
			return;
		}
		
		if(StringUtils.isBlank(phoneText)) {
			toastMsg("请输入收件人联系电话");
			return;
		}
		
		if(StringUtils.isBlank(areaText)) {
			toastMsg("请输入收件人所在区域");
			return;
		}
		
		if(StringUtils.isBlank(longitude) || StringUtils.isBlank(latitude)) {
			toastMsg("您输入的地址无法获取经纬度坐标, 请重新获取");
			return;
		}
		
		if(StringUtils.isBlank(addressText)) {
			toastMsg("请输入收件人详细地址");
			return;
		}

		// The area text becomes part 1 and the detail text part 2, so Address.getAddress shows
		// them joined in that order.
		Address address = new Address(nameText, phoneText, areaText, addressText);
		address.setLocation(new Location(longitude, latitude));
		// Blocks repeat taps while the request runs. Only the failure path enables the button
		// again, because success closes the activity.
		btn_save_and_use.setClickable(false);
		
		RemoteHelper.create(context).postAddresses(address, new Callback<Response>() {
			@Override
			public void success(Response result, Response response) {
				// Clears the current address and reloads the list; the activity closes only after
				// that reload succeeds.
				RuntimeContext.setUserAddress(null);
				RemoteHelper.getAddresses(context, new GkResult<List<Address>>() {
					@Override
					public void success(List<Address> result, String apiUrl) {
						tryCount = 0;
						context.finish();
					};
				});
			}

			@Override
			public void failure(RetrofitError error) {
				tryCount++;
				btn_save_and_use.setClickable(true);
				Throwable t = error.getCause();
				// 连接被提前关闭时自动重试
				if (t != null && t instanceof EOFException && tryCount < 5) {
					doAddress();
				} else {
					UIUtils.toastMsg(context, "添加新地址失败, 请重试!");
				}
			}
		});
	}

	/* ************************* 获取地址相关 ************************** */
	@Override
	public void onReceiveLocation(BDLocation location) {
		if (isFirstLoad && location != null) {
			isFirstLoad = false;
			longitude = String.valueOf(location.getLongitude());
			latitude = String.valueOf(location.getLatitude());
			city = location.getCity();
			address = location.getAddrStr();
			if (StringUtils.isBlank(address)) {
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				// The result arrives in onGetReverseGeoCodeResult, which sets the area text.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
			} else {
				// Prefixes province, city and district unless the address already contains them:
				// "P" + "C" + "D" with address "Road 1" gives "PCDRoad 1".
				String area = location.getProvince() + location.getCity()
						+ location.getDistrict();
				if (address.indexOf(area) == -1) {
					address = area + address;
				}
				UIUtils.setText(receiver_area, address);
			}
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// A failed lookup leaves the area text empty and the client running. Since isFirstLoad is
		// already false, no later fix tries again.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			return;
		}
		mLocClient.stop();
		address = result.getAddress();
		UIUtils.setText(receiver_area, address);
	}
}
