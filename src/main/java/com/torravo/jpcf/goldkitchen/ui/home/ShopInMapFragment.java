/*
 * Shows shops on a Baidu map, placed around either an address passed in or the device's own
 * location. initView decodes the "address" and "info" arguments and picks a path. A shop plus a
 * known address is drawn at once, while a shop without an address waits for a location fix. With
 * no shop, the endpoints near the address or the fix are searched and all drawn. onReceiveLocation
 * finishes the paths that wait for a fix, and needAsyncGetAll tells it whether to search or to
 * draw the stored shop. Each shop marker carries its Endpoint as JSON, which onMarkerClick decodes
 * to fill an info window that any map tap hides.
 */
package com.torravo.jpcf.goldkitchen.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.api.module.Endpoint;

import java.util.List;

import retrofit.client.Response;

public class ShopInMapFragment extends BaseFragment implements BDLocationListener, BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {
    private View rootView;

    protected BaiduMap mBaiduMap;
    protected MapView mMapView;
    /**
     * Stays null when both a shop and an address were passed, because then no location fix is
     * requested.
     */
    protected LocationClient mLocClient;

    protected View title_banner;
    /**
     * Read from the "titleShow" argument in onCreate and applied to title_banner in initView;
     * false when the argument is absent.
     */
    protected boolean titleShow = false;
    /**
     * Set only on the paths without an "info" argument; it makes onReceiveLocation search for all
     * nearby endpoints instead of drawing the single endpoint.
     */
    protected boolean needAsyncGetAll;
    private Endpoint endpoint;
    private Address address;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            titleShow = bundle.getBoolean("titleShow", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shop_in_map, null);
        initView();
        return rootView;
    }

    private void initView() {
        title_banner = rootView.findViewById(R.id.title_banner);
        UIUtils.toggle(title_banner, titleShow);
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        mMapView = (MapView) rootView.findViewById(R.id.mapview);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMarkerClickListener(this);
        mBaiduMap.setOnMapClickListener(this);
        mBaiduMap.setMyLocationEnabled(true);

        // Both arguments are JSON strings decoded with Gson; their latitude and longitude are
        // strings that Double.valueOf must parse, otherwise a NumberFormatException is thrown.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getString("address") != null) {
                address = new Gson().fromJson(bundle.getString("address"), Address.class);
            }
            if (bundle.containsKey("info")) {
                endpoint = new Gson().fromJson(bundle.getString("info"), Endpoint.class);
                addMarker(endpoint);
                if (address != null) {
                    LatLng userLoc = new LatLng(Double.valueOf(address.getLatitude()), Double.valueOf(address.getLongitude()));
                    showMyLocation(userLoc);
                    // showMyLocation has just centered on the user at zoom 15, so this move must
                    // come after it to leave the shop in the middle, at a zoom fitted to its
                    // distance.
                    centerAndZoom(new LatLng(Double.valueOf(endpoint.getLatitude()), Double.valueOf(endpoint.getLongitude())), getZoomLevel(endpoint.getDistance()));
                } else {
                    // The shop marker is already on the map; onReceiveLocation draws the user icon
                    // and then centers on the shop.
                    startUserLocation();
                }
            } else {
                if (address != null) {
                    LatLng userLoc = new LatLng(Double.valueOf(address.getLatitude()), Double.valueOf(address.getLongitude()));
                    showMyLocation(userLoc);
                    // showMyLocation has already centered on the address, so the map stays there
                    // at zoom 15 if the search finds nothing.
                    searchEndpoints(address.getLongitude(), address.getLatitude());
                } else {
                    needAsyncGetAll = true;
                    startUserLocation();
                }
            }
        } else {
            needAsyncGetAll = true;
            startUserLocation();
        }
    }

    private void searchEndpoints(final String longitude, final String latitude) {
        // Runs asynchronously, and markers are added when the response arrives. The camera is
        // centered on the search point, not on a shop, and the farthest distance in the list sets
        // the zoom. Example: distances "300" and "1500", plus a missing one that counts as the 0
        // default, give maxDis 1500, which getZoomLevel turns into 15.
        RemoteHelper.create(context).searchEndpoints(longitude, latitude, new AdapterCallback<List<Endpoint>>() {
            @Override
            public void success(List<Endpoint> list, Response response) {
                Float maxDis = 0f;
                // With an empty or null list nothing is drawn and the camera is not moved.
                if (CollectionUtil.isNotEmpty(list)) {
                    for (Endpoint endpoint : list) {
                        addMarker(endpoint);
                        float distance = ValueUtils.getFloat(endpoint.getDistance(), 0f);
                        if (distance > maxDis) {
                            maxDis = distance;
                        }
                    }
                    // LatLng takes latitude first, while this method's parameters are longitude
                    // first.
                    LatLng userLoc = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
                    centerAndZoom(userLoc, getZoomLevel(maxDis.toString()));
                }
            }
        });
    }

    private void startUserLocation() {
        mLocClient = new LocationClient(context);
        mLocClient.registerLocationListener(this);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//设置是否使用gps
        option.setCoorType("bd09ll");// 经纬度
        option.setScanSpan(1000);//设置发起定位请求的间隔，单位ms
        mLocClient.setLocOption(option);
        // The client keeps requesting a fix every second until onReceiveLocation stops it after
        // the first usable fix, so only one fix is acted on.
        mLocClient.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A fix still pending would otherwise reach the destroyed map.
        if (mLocClient != null) {
            mLocClient.stop();
        }
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null fix is ignored and polling continues. Stopping on the first usable fix prevents
        // later callbacks from adding more user markers.
        if (location != null && mMapView != null) {
            mLocClient.stop();
            LatLng userLoc = new LatLng(location.getLatitude(), location.getLongitude());
            showMyLocation(userLoc);
            // needAsyncGetAll is false only when the fragment was opened with an "info" shop and
            // no address, so endpoint is set on this branch.
            if (needAsyncGetAll) {
                searchEndpoints(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
            } else {
                addMarker(endpoint);
                centerAndZoom(new LatLng(Double.valueOf(endpoint.getLatitude()), Double.valueOf(endpoint.getLongitude())), getZoomLevel(endpoint.getDistance()));
            }
        }
    }

    /**
     * Adds the user icon as a marker with no shop extra, so tapping it makes onMarkerClick return
     * false. It also moves the camera to the point at zoom 15, which callers may override
     * afterwards.
     */
    private void showMyLocation(LatLng point) {
        // 表示当前位置的图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.user_location);
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        mBaiduMap.addOverlay(option);
        centerAndZoom(point, 15);
    }

    /**
     * Sets target and zoom together in one status update.
     */
    protected void centerAndZoom(LatLng point, float zoom) {
        MapStatus mMapStatus = new MapStatus.Builder().zoom(zoom).target(point).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    protected void center(LatLng point) {
        // Only the target is set on this status.
        MapStatus mMapStatus = new MapStatus.Builder().target(point).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.setMapStatus(mMapStatusUpdate);
    }

    /**
     * Maps a distance string to a zoom level from 3 to 19, or to 18 when distance is null. The
     * loop scans scale from the largest entry down and stops at the first entry that dis strictly
     * exceeds; the level is 22 minus that index, capped at 19. Example: "1500" first exceeds 1000
     * at index 7, giving 15. "5" exceeds none, so index stays 0 and 22 is capped to 19. Anything
     * above 5000000 gives index 19 and level 3. Entry 0 is never tested.
     */
    protected float getZoomLevel(String distance) {
        if (distance != null) {
            int scale[] = {1, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 25000, 50000, 100000, 200000, 500000, 1000000, 2000000, 5000000};
            Float dis = ValueUtils.getFloat(distance);
            int index = 0;
            for (int i = scale.length - 1; i > 0; i--) {
                if (dis - scale[i] > 0) {
                    index = i;
                    break;
                }
            }
            index = 22 - index;
            if (index > 19)
                index = 19;
            return index;
        }
        return 18;
    }

    /**
     * The shop's string coordinates go through Double.valueOf, so non-numeric values throw. Entity
     * "1" gets the marker_shop icon; any other value, including null, gets marker_shop_cloud. The
     * whole Endpoint is stored as JSON under "info" in the marker's extra bundle, which is how
     * onMarkerClick gets the shop back.
     */
    protected void addMarker(Endpoint shop) {
        boolean isEntity = "1".equals(shop.getEntity());
        LatLng point = new LatLng(Double.valueOf(shop.getLatitude()), Double.valueOf(shop.getLongitude()));
        MarkerOptions option = new MarkerOptions().position(point).title(shop.getName()).icon(BitmapDescriptorFactory.fromResource(isEntity ? R.drawable.marker_shop : R.drawable.marker_shop_cloud));
        Bundle extraInfo = new Bundle();
        extraInfo.putString("info", new Gson().toJson(shop));
        option.extraInfo(extraInfo);
        mBaiduMap.addOverlay(option);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Bundle extraInfo = marker.getExtraInfo();
        if (extraInfo != null) {
            try {
                String info = extraInfo.getString("info");
                Endpoint shop = new Gson().fromJson(info, Endpoint.class);
                LinearLayout popWinRootView = new LinearLayout(context);
                // With attachToRoot true, inflate adds the dialog layout to popWinRootView and
                // returns that same root, which then becomes the window's content.
                View popWinView = LayoutInflater.from(context).inflate(R.layout.dialog_shop_in_map, popWinRootView, true);
                TextView shop_name = (TextView) popWinView.findViewById(R.id.shop_name);
                TextView shop_code = (TextView) popWinView.findViewById(R.id.shop_code);
                TextView shop_address = (TextView) popWinView.findViewById(R.id.shop_address);
                ImageView shop_logo_bg = (ImageView) popWinView.findViewById(R.id.shop_logo_bg);
                ImageView shop_phone = (ImageView) popWinView.findViewById(R.id.shop_phone);
                UIUtils.setShopNameAndBg(shop_name, shop_logo_bg, marker.getTitle(), shop.getEntity());
                UIUtils.setShopCode(shop_code, shop.getEndpointCode());
                UIUtils.setCallPhone(context, shop_phone, shop.getTelNo());
                UIUtils.setText(shop_address, shop.getAddress());
                InfoWindow infowindow = new InfoWindow(popWinRootView, marker.getPosition(), -50);
                mBaiduMap.showInfoWindow(infowindow);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map background closes the open info window.
        mBaiduMap.hideInfoWindow();
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        // Reports every POI tap as not handled.
        return false;
    }
}
