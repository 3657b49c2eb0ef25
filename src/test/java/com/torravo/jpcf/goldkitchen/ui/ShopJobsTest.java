/*
 * Robolectric tests open the nearby-shops screen, ShopFragment inside a FragmentEmptyActivity,
 * from the home's shop button. They check the map markers and info window, the list rows with
 * their distances, the empty view, and how the screen behaves when recreated and destroyed.
 * HomeJobsTest's helpers start MainActivity and launch each started screen, and every test gets a
 * fresh server. tearDown clears the baidu.location property that one test sets, so it cannot reach
 * later tests. The private helpers wait for a marker or row count, or find a marker by title.
 */
package com.torravo.jpcf.goldkitchen.ui;

import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static com.torravo.jpcf.goldkitchen.ui.HomeJobsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.pull.PullToRefreshListView;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.ui.home.ShopFragment;
import com.torravo.jpcf.goldkitchen.ui.home.ShopInMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** Nearby shops around the address or a location fix, on the map (markers, info window) and in the list. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = TestSupport.serverPastTheGuide();
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
		System.clearProperty("baidu.location");
	}

	/**
	 * With no login, the browsing address yields three markers. Clicking one opens an info window
	 * with the shop's details, and its phone view starts a tel: intent.
	 */
	@Test
	public void shopsAroundTheAddressOnTheMapWithInfoWindowAndInTheListWhoseRowCentresTheMap() {
		MainActivity main = HomeJobsTest.startMain();
		HomeJobsTest.sections(main, 5);
		// The shop button is pressed only after all five sections have loaded.
		main.findViewById(R.id.btn_shop).performClick();
		FragmentEmptyActivity shops = next(main, ShopFragment.class);
		assertFalse(shops.findViewById(R.id.title_banner).isShown());
		BaiduMap map = awaitMarkers(shops, 3); // the user and two shops
		Marker wulin = marker(map, "武林店");
		// clickMarker returns true when the click is handled, here by showing the shop's info
		// window.
		assertTrue(map.clickMarker(wulin));
		View window = map.getShownInfoWindow().getView();
		assertEquals("武林店", text(window, R.id.shop_name));
		assertEquals("No.0007", text(window, R.id.shop_code));
		assertEquals("杭州市下城区体育场路218号", text(window, R.id.shop_address));
		window.findViewById(R.id.shop_phone).performClick();
		assertEquals("tel:0571-85001007", shadowOf(shops).getNextStartedActivity().getDataString());
		// Clicking an empty point on the map closes the info window.
		map.clickMap(new LatLng(30.28, 120.17));
		assertNull(map.getShownInfoWindow());

		shops.findViewById(R.id.tab_shop_list).performClick();
		ListView list = awaitRows(shops, 2);
		assertEquals("武林店", text(list.getChildAt(0), R.id.shopname));
		assertEquals("No.0007", text(list.getChildAt(0), R.id.shop_code));
		assertEquals("456 米", text(list.getChildAt(0), R.id.distance));
		assertEquals("云仓", text(list.getChildAt(1), R.id.shopname));
		assertEquals("7.2 千米", text(list.getChildAt(1), R.id.distance));

		// A row opens ShopInMapFragment with its title banner shown. The map holds two markers and
		// is centred on the shop's coordinates, compared within 1e-9.
		list.performItemClick(list.getChildAt(0), 0, 0);
		FragmentEmptyActivity shop = next(shops, ShopInMapFragment.class);
		assertTrue(shop.findViewById(R.id.title_banner).isShown());
		BaiduMap centred = ((MapView) shop.findViewById(R.id.mapview)).getMap();
		assertEquals(2, centred.getMarkers().size()); // the shop and the user
		assertEquals(30.275, centred.getMapStatus().target.latitude, 1e-9);
		assertEquals(120.165, centred.getMapStatus().target.longitude, 1e-9);
	}

	/**
	 * A logged-in user without an address closes the add-address dialog. With the baidu.location
	 * property set, the map and list fill with the shops near that place.
	 */
	@Test
	public void withoutAnAddressALocationFixFindsTheShops() throws Exception {
		TestSupport.userSession(server, "13900000084");
		TestSupport.storeLogin(server, "13900000084");
		System.setProperty("baidu.location", "杭州东站");
		MainActivity main = HomeJobsTest.startMain();
		HomeJobsTest.dialog(main, "adfbdf").dismiss(); // no address: the user closes the add-address prompt
		main.findViewById(R.id.btn_shop).performClick();
		FragmentEmptyActivity shops = next(main, ShopFragment.class);
		// The extra is the four-letter string "null", not a null reference.
		assertEquals("null", shops.getIntent().getStringExtra("address"));
		BaiduMap map = awaitMarkers(shops, 3);
		marker(map, "东站店");
		marker(map, "云仓");

		shops.findViewById(R.id.tab_shop_list).performClick();
		ListView list = awaitRows(shops, 2);
		assertEquals("东站店", text(list.getChildAt(0), R.id.shopname));
		assertEquals("665 米", text(list.getChildAt(0), R.id.distance));
		assertEquals("11.4 千米", text(list.getChildAt(1), R.id.distance));
	}

	/**
	 * With only an out-of-area address, the list tab shows the empty text once the home's
	 * empty-service panel is up.
	 */
	@Test
	public void whereNoShopServesTheListShowsTheEmptyView() throws Exception {
		HomeJobsTest.addAddress(server, "13900000085", "121.5600", "29.8700", "浙江省宁波市海曙区", "中山东路1号");
		TestSupport.storeLogin(server, "13900000085");
		MainActivity main = HomeJobsTest.startMain();
		TestSupport.await("empty-service panel", () -> main.findViewById(R.id.home_goods_empty).isShown());
		main.findViewById(R.id.btn_shop).performClick();
		FragmentEmptyActivity shops = next(main, ShopFragment.class);
		shops.findViewById(R.id.tab_shop_list).performClick();
		TestSupport.await("empty view", () -> shops.findViewById(R.id.empty_textview) != null
				&& shops.findViewById(R.id.empty_textview).isShown());
		assertEquals("当前位置暂未开通服务, 敬请期待!", text(shops, R.id.empty_textview));
	}

	@Test
	public void aRecreatedShopsScreenKeepsOneMapAndLeavingItBeforeAFixStopsLocating() {
		// The screen is built straight from an intent shaped like the shop button's, with address
		// "null" and the location property unset.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentEmptyActivity.class)
				.putExtra("fagmentCls", ShopFragment.class.getName()).putExtra("address", "null");
		ActivityController<FragmentEmptyActivity> shops = Robolectric.buildActivity(FragmentEmptyActivity.class, intent).setup();
		shops.get().findViewById(R.id.tab_shop_list).performClick(); // no fix: the list asks for one
		shops.get().findViewById(R.id.tab_shop_in_map).performClick();
		shops.get().findViewById(R.id.tab_shop_list).performClick(); // and asks again
		// recreate restores fragments from saved state. Counting ShopInMapFragment instances
		// checks that the tab switches plus recreation leave exactly one map fragment.
		shops.recreate();
		int maps = 0;
		for (Fragment fragment : shops.get().getSupportFragmentManager().getFragments()) {
			maps += fragment instanceof ShopInMapFragment ? 1 : 0;
		}
		assertEquals(1, maps);

		shops.pause().stop().destroy();
		// After destroy, idling 5 s runs everything due. A next scheduled time of zero means the
		// main looper queue is empty, so no location poll is still scheduled.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("location polls left running", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	private static BaiduMap awaitMarkers(FragmentEmptyActivity activity, int count) {
		BaiduMap map = ((MapView) activity.findViewById(R.id.mapview)).getMap();
		// getMarkers is read on each check, so the wait ends only when the map holds exactly count
		// markers.
		TestSupport.await(count + " markers", () -> map.getMarkers().size() == count);
		return map;
	}

	private static Marker marker(BaiduMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		// Throwing AssertionError fails the test with the missing title named, rather than handing
		// back null.
		throw new AssertionError("no marker " + title);
	}

	private static ListView awaitRows(FragmentEmptyActivity activity, int count) {
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.shop_list)).getRefreshableView();
		// Both the adapter count and the laid-out children must match, because callers read rows
		// with getChildAt straight after.
		TestSupport.await(count + " shops", () -> list.getAdapter().getCount() == count && list.getChildCount() == count);
		return list;
	}
}
