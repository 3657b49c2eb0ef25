/*
 * Robolectric tests drive MainActivity's home tab against a local BackendServer. They check the
 * delivery address, the five catalog sections, banner and section navigation, the out-of-area and
 * no-address flows, pull-to-refresh and the back-to-top button. Each test gets a fresh server in
 * setUp and ends with TestSupport.drain in tearDown. The static helpers at the end are
 * package-visible, and ShopJobsTest reuses them to start the home, wait for its sections, pop and
 * launch the screen an activity started, and find a tagged dialog. Other helpers post an address
 * to the server over HTTP or synthesise a drag gesture.
 */
package com.torravo.jpcf.goldkitchen.ui;

import static com.torravo.jpcf.goldkitchen.TestSupport.open;
import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.MyScrollView;
import com.torravo.framework.ui.widget.pull.PullToRefreshMyScrollView;
import com.torravo.framework.ui.widget.viewflow.ViewFlow;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.ui.goods.GoodsFragment;
import com.torravo.jpcf.goldkitchen.ui.home.AdDetailFragment;
import com.torravo.jpcf.goldkitchen.ui.home.PromotionGoodsDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import backend.BackendServer;

/** The home tab: address bar, banners, one section per catalog, empty panels, pull, back to top. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * The home shows this address when it browses goods without a served address of the user's
	 * own; three tests compare R.id.delivery_address to it.
	 */
	static final String WULIN = "浙江省杭州市下城区武林广场"; // the stand-in's default (browsing) address
	/**
	 * Section titles in layout order: the first test compares child i of the section list with
	 * entry i, and the length, five, matches the count every test passes to sections.
	 */
	static final String[] CATALOGS = {"油", "米/面", "水", "牛奶", "其他"};

	/**
	 * Recreated for each test; tests create users and addresses on it, and the pull test stops it
	 * so later fetches fail.
	 */
	private BackendServer server;

	@Before
	public void setUp() {
		// ShopJobsTest sets this property, so clearing it makes each test here start with it
		// unset, whatever an earlier test in the same JVM left behind.
		server = TestSupport.serverPastTheGuide();
		System.clearProperty("baidu.location");
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
	}

	/**
	 * With no login, the home loads the browsing address and five sections. The oil section's
	 * first card shows name, price and original price, and the empty panel stays hidden.
	 */
	@Test
	public void homeShowsAddressBannersAndSectionsAndOpensBannerAndSectionPages() {
		MainActivity main = startMain();
		ViewGroup sections = sections(main, 5);
		assertEquals(WULIN, text(main, R.id.delivery_address));
		for (int i = 0; i < CATALOGS.length; i++) {
			assertEquals(CATALOGS[i], text(sections.getChildAt(i), R.id.goods_catalog_title));
		}
		GridView oil = (GridView) sections.getChildAt(0).findViewById(R.id.goods_catalog_list);
		assertEquals(2, oil.getAdapter().getCount());
		assertEquals("金龙鱼 花生油", text(oil.getChildAt(0), R.id.goods_name));
		assertEquals("\uffe589.00", text(oil.getChildAt(0), R.id.goods_price));
		assertEquals("\uffe599.00", text(oil.getChildAt(0), R.id.goods_orig_price));
		assertFalse(main.findViewById(R.id.home_goods_empty).isShown());

		// the banners flow by themselves: the first (an ad) opens its pictures, the second the promotion
		ViewFlow banners = (ViewFlow) main.findViewById(R.id.viewflow);
		assertEquals(2, banners.getCount());
		// Clicking the selected banner only records an intent. next builds that screen so
		// AdDetailFragment can fetch the ad, which here lays out two ImageViews.
		banners.getSelectedView().performClick();
		FragmentEmptyActivity ad = next(main, AdDetailFragment.class);
		ViewGroup pictures = (ViewGroup) ad.findViewById(R.id.ad_container);
		TestSupport.await("ad pictures", () -> pictures.getChildCount() == 2);
		assertTrue(pictures.getChildAt(0) instanceof ImageView);
		// ViewFlow advances by itself on the looper clock. Idling the main looper 4.5 s moves the
		// selection from 0 to 1, so the next click lands on the promotion banner.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(1, banners.getSelectedItemPosition());
		banners.getSelectedView().performClick();
		// Joining the three extras checks product, franchiser and promotion id in one assertion.
		Intent promo = started(main, PromotionGoodsDetailFragment.class);
		assertEquals("p1/f1/m1", promo.getStringExtra("productId") + "/" + promo.getStringExtra("franchiserId") + "/"
				+ promo.getStringExtra("promotionId"));

		// Index 2 is the third section; tapping its title opens GoodsFragment with that catalog's
		// title as ItemTitle.
		sections.getChildAt(2).findViewById(R.id.goods_catalog_title).performClick();
		assertEquals("水", started(main, GoodsFragment.class).getStringExtra("ItemTitle"));
	}

	/**
	 * The ad id picks the content. a2 yields one WebView loaded from the server's /ad/a2.html, and
	 * a3 yields one TextView holding the ad text.
	 */
	@Test
	public void adDetailShowsAWebPageOrPlainText() {
		FragmentEmptyActivity page = open(AdDetailFragment.class, args("adv_id", "a2"));
		ViewGroup container = (ViewGroup) page.findViewById(R.id.ad_container);
		TestSupport.await("web page", () -> container.getChildCount() == 1);
		assertEquals(TestSupport.BASE + "/ad/a2.html", shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());

		FragmentEmptyActivity text = open(AdDetailFragment.class, args("adv_id", "a3"));
		ViewGroup texts = (ViewGroup) text.findViewById(R.id.ad_container);
		TestSupport.await("text", () -> texts.getChildCount() == 1);
		assertEquals("满99元免配送费, 预约送每单3元, 自提免费。", ((TextView) texts.getChildAt(0)).getText().toString());
	}

	@Test
	public void outOfAreaAddressShowsTheEmptyServicePanelAndContinueBrowsingShowsDefaultAddressGoods() throws Exception {
		// The address is created on the server and the login stored before MainActivity starts, so
		// the home's first load already has this address.
		addAddress(server, "13900000081", "121.5600", "29.8700", "浙江省宁波市海曙区", "中山东路1号");
		TestSupport.storeLogin(server, "13900000081");
		MainActivity main = startMain();
		TestSupport.await("empty-service panel", () -> main.findViewById(R.id.home_goods_empty).isShown());
		assertEquals("浙江省宁波市海曙区中山东路1号", text(main, R.id.delivery_address));
		assertEquals("当前位置暂未开通服务, 敬请期待~", text(main, R.id.empty_textview));
		// The empty-service panel and the goods list are exclusive: one shown, the other hidden.
		assertFalse(main.findViewById(R.id.home_goods_list).isShown());

		// a category out here is empty too
		((GridView) main.findViewById(R.id.home_goods_category)).performItemClick(null, 0, 0);
		FragmentEmptyActivity oil = next(main, GoodsFragment.class);
		TestSupport.await("empty category", () -> oil.findViewById(R.id.empty_textview) != null
				&& oil.findViewById(R.id.empty_textview).isShown());
		assertEquals("当前分类下没有商品哦~", text(oil, R.id.empty_textview));

		// "继续浏览" browses the goods of the default address in place of the user's
		main.findViewById(R.id.empty_btn).performClick();
		// Waiting for five sections again is what proves the reload under the browsing address.
		sections(main, 5);
		assertEquals(WULIN, text(main, R.id.delivery_address));
		assertFalse(main.findViewById(R.id.home_goods_empty).isShown());
	}

	/**
	 * A logged-in user with no address gets the dialog tagged adfbdf. Until it is answered, the
	 * section list holds a single message row instead of sections.
	 */
	@Test
	public void userWithoutAddressIsAskedToAddOneAndMayBrowseTheDefaultAddress() throws Exception {
		TestSupport.userSession(server, "13900000082");
		TestSupport.storeLogin(server, "13900000082");
		MainActivity main = startMain();
		DialogFragment ask = dialog(main, "adfbdf");
		assertEquals("您还没有添加收货地址, 现在要添加吗?", text(ask.getDialog().getWindow().getDecorView(), R.id.msg));
		ViewGroup sections = (ViewGroup) main.findViewById(R.id.home_goods_list);
		// Child 0 of the list is a ViewGroup whose first child is the message TextView.
		assertEquals("当前位置暂无可选商品哦", ((TextView) ((ViewGroup) sections.getChildAt(0)).getChildAt(0)).getText().toString());

		ask.getDialog().findViewById(R.id.negativeButton).performClick(); // "先看看"
		sections(main, 5);
		assertEquals(WULIN, text(main, R.id.delivery_address));

		main.findViewById(R.id.location_banner).performClick();
		DialogFragment back = dialog(main, "adfbdf");
		// Back is sent as a down then an up event. The dialog must be gone before the next banner
		// click, or dialog() would find the old fragment under the same tag.
		back.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.await("prompt cancelled by back", () -> main.getSupportFragmentManager().findFragmentByTag("adfbdf") == null);
		main.findViewById(R.id.location_banner).performClick();
		dialog(main, "adfbdf").getDialog().findViewById(R.id.positiveButton).performClick(); // "立即添加"
		// AddressAddFragment is in this package, so it needs no import; started checks that it is
		// the fragment named by the launched FragmentEmptyActivity.
		started(main, AddressAddFragment.class);
	}

	@Test
	public void pullReloadsTheHomeAndBackToTopScrollsUp() {
		// The controller is kept so the window can be given focus later, before the back-to-top
		// checks.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		ViewGroup sections = sections(main, 5);
		// Holding the first section lets the wait tell a rebuilt list from the old one, since a
		// count of five alone already holds before the reload.
		View first = sections.getChildAt(0);
		pull(main.findViewById(R.id.pull_refresh_scrollview), true);
		TestSupport.await("reloaded sections", () -> sections.getChildCount() == 5 && sections.getChildAt(0) != first);

		controller.windowFocusChanged(true);
		MyScrollView scroll = ((PullToRefreshMyScrollView) main.findViewById(R.id.pull_refresh_scrollview)).getRefreshableView();
		View backTop = main.findViewById(R.id.back_top);
		// Scrolling to the top of the section list shows back_top. Clicking it must return the
		// scroll to 0 and hide the button again.
		scroll.scrollTo(0, sections.getTop());
		TestSupport.await("back to top shown", () -> backTop.getVisibility() == View.VISIBLE);
		backTop.performClick();
		assertEquals(0, scroll.getScrollY());
		assertEquals(View.GONE, backTop.getVisibility());

		// without a location, a pull whose address fetches both fail still ends
		RuntimeContext.setUserAddress(null);
		server.stop();
		PullToRefreshMyScrollView pull = (PullToRefreshMyScrollView) main.findViewById(R.id.pull_refresh_scrollview);
		pull(pull, true);
		assertTrue("refreshing", pull.getScrollY() < 0); // the header shows while it refreshes
		TestSupport.await("pull ended", () -> pull.getScrollY() == 0);
	}

	// ---- helpers shared by the job tests of this package ----

	/** MainActivity on the home tab, started as the launcher starts it. */
	static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.await("start", () -> true);
		return main;
	}

	/** The home sections once count of them are shown and laid out. */
	static ViewGroup sections(MainActivity main, int count) {
		ViewGroup sections = (ViewGroup) main.findViewById(R.id.home_goods_list);
		// A child in the last section's grid shows layout reached the final section, not just that
		// count views were added. count must be at least 1, because count - 1 indexes a child.
		TestSupport.await(count + " sections", () -> sections.getChildCount() == count && sections.isShown()
				&& ((GridView) sections.getChildAt(count - 1).findViewById(R.id.goods_catalog_list)).getChildCount() > 0);
		return sections;
	}

	/**
	 * Reads keys and values in pairs, e.g. args("adv_id", "a2") puts adv_id=a2. An odd-length list
	 * throws ArrayIndexOutOfBoundsException on its last key.
	 */
	static Bundle args(String... keyValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keyValues.length; i += 2) {
			bundle.putString(keyValues[i], keyValues[i + 1]);
		}
		return bundle;
	}

	/** The next screen from started (taken off its queue): a FragmentEmptyActivity showing fragment, or that activity class. */
	static Intent started(Activity from, Class<?> fragment) {
		// peek waits without consuming; getNextStartedActivity then removes the intent, so a later
		// call sees the one after it.
		TestSupport.await("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		String cls = next.getComponent().getClassName();
		// Launches through FragmentEmptyActivity name their fragment in the fagmentCls extra; any
		// other launch is compared by its own component class.
		assertEquals(fragment.getName(), cls.equals(FragmentEmptyActivity.class.getName()) ? next.getStringExtra("fagmentCls") : cls);
		return next;
	}

	/** The screen showing fragment that from started, created and resumed. */
	static FragmentEmptyActivity next(Activity from, Class<?> fragment) {
		// Robolectric only records started intents, so the popped intent is built into a real
		// activity and set up here.
		FragmentEmptyActivity activity = Robolectric.buildActivity(FragmentEmptyActivity.class, started(from, fragment)).setup().get();
		TestSupport.await("screen", () -> true);
		return activity;
	}

	static DialogFragment dialog(FragmentActivity activity, String tag) {
		// Waits until a fragment with the tag is added. A fragment under that tag that is not a
		// DialogFragment would fail the cast.
		TestSupport.await("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** Logs telNo in on the server (a new user the first time) and adds an address there; answers its addressId. */
	static String addAddress(BackendServer server, String telNo, String lon, String lat, String part1, String part2) throws Exception {
		// The JSON is built by concatenation, so the arguments must not contain quotes. The
		// receiver is fixed and defaultAddress is "0", and postAs answers the reply's addressId
		// field.
		return TestSupport.postAs(TestSupport.userSession(server, telNo), "/sgw/Users/Addresses", "{\"location\":{\"longitude\":\"" + lon
				+ "\",\"latitude\":\"" + lat + "\"},\"defaultAddress\":\"0\",\"receiver\":\"张三\",\"mobilePhone\":\"" + telNo
				+ "\",\"adressPart1\":\"" + part1 + "\",\"adressPart2\":\"" + part2 + "\"}", "addressId");
	}

	/** GETs BASE + path as telNo's new server session; answers the body. */
	static String getAs(BackendServer server, String telNo, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.BASE + path).openConnection();
		c.setRequestProperty("Cookie", TestSupport.userSession(server, telNo));
		// The \\A delimiter makes the Scanner return the whole body as one token; an empty body
		// has no token, hence the empty string.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** Drags a pull-to-refresh view down (at the top) or up (at the end) far enough to refresh. */
	static void pull(View view, boolean down) {
		// All events share down time t, and event times rise 1 ms per step. The drag starts at x
		// 50 in the view's vertical middle and covers 600 px.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f, to = down ? y + 600 : y - 600;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of 60 px each: for y = 400 pulled down, they go to 460, 520, and so on up
			// to 1000.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 50, y + (to - y) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 50, to, 0));
	}
}
