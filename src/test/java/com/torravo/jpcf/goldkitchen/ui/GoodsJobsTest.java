/*
 * Runs the goods screens against a local backend: a category grid paged by pulling, a product
 * detail with its count and buy button, and the quick add from a grid card. The tests add an
 * address and a stored login through HomeJobsTest helpers, start MainActivity, then follow the
 * started screens with next and started. failedPullDown and offline point the app's server address
 * at an unbound port and back, so one refresh fails while later requests reach the backend again;
 * CloudPromotionJobsTest reuses failedPullDown. Each cart change is confirmed by the toast, the
 * badge and the server's cart answer.
 */
package com.torravo.jpcf.goldkitchen.ui;

import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static com.torravo.jpcf.goldkitchen.ui.HomeJobsTest.next;
import static com.torravo.jpcf.goldkitchen.ui.HomeJobsTest.pull;
import static com.torravo.jpcf.goldkitchen.ui.HomeJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.BadgeView;
import com.torravo.framework.ui.widget.pull.PullToRefreshGridView;
import com.torravo.jpcf.goldkitchen.LoginActivity;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.api.module.Location;
import com.torravo.jpcf.goldkitchen.ui.goods.GoodsDetailsFragment;
import com.torravo.jpcf.goldkitchen.ui.goods.GoodsFragment;
import com.torravo.jpcf.goldkitchen.ui.shopcart.ShoppingcartWithoutShopFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import backend.BackendServer;

/** Goods of one category (paged), product detail, add to cart behind a login, quick add from a card. */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobsTest {

	static final String TEL = "13900000083";

	private BackendServer server;

	@Before
	public void setUp() {
		server = TestSupport.serverPastTheGuide();
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
	}

	@Test
	public void categoryGoodsArePagedByPullingAndACardAddsToTheCart() throws Exception {
		// near shop 0020 (西溪), which offers 11 goods of "其他", the first without a discount price
		HomeJobsTest.addAddress(server, TEL, "120.0780", "30.2710", "浙江省杭州市西湖区", "天目山路518号");
		// The login is stored before MainActivity starts, so the home screen loads for this
		// address.
		TestSupport.storeLogin(server, TEL);
		MainActivity main = HomeJobsTest.startMain();
		HomeJobsTest.sections(main, 5);
		((GridView) main.findViewById(R.id.home_goods_category)).performItemClick(null, 4, 0);
		// Index 4 of the category grid opens 其他.
		FragmentEmptyActivity others = next(main, GoodsFragment.class);
		assertEquals("其他", text(others, R.id.title));
		View pullView = others.findViewById(R.id.goods_list);
		GridView grid = ((PullToRefreshGridView) pullView).getRefreshableView();
		// The first page holds 10 of the 11 goods.
		TestSupport.await("first page", () -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
		assertEquals("李锦记 蚝油", text(grid.getChildAt(0), R.id.goods_name));

		grid.setSelection(9);
		TestSupport.await("end of the first page", () -> grid.getLastVisiblePosition() == 9);
		pull(pullView, false);
		// Pulling up at the end loads the eleventh.
		TestSupport.await("second page", () -> grid.getAdapter().getCount() == 11);
		grid.setSelection(10);
		TestSupport.await("last card", () -> grid.getLastVisiblePosition() == 10);
		// The child index is the adapter position minus the first visible position: with position
		// 6 first visible, position 10 is child 4.
		assertEquals("五丰 黑木耳", text(grid.getChildAt(10 - grid.getFirstVisiblePosition()), R.id.goods_name));
		grid.setSelection(0);
		// The first child's top must lie within the padding, so the grid sits at its very top
		// before pulling down.
		TestSupport.await("top", () -> grid.getFirstVisiblePosition() == 0 && grid.getChildAt(0).getTop() >= grid.getPaddingTop());
		pull(pullView, true);
		// A pull-down refresh starts again from the first page of 10.
		TestSupport.await("first page again", () -> grid.getAdapter().getCount() == 10);

		// a card without a discount price can't be bought; the next one goes into the cart at a tap
		ImageView off = (ImageView) grid.getChildAt(0).findViewById(R.id.shopping_trolley);
		// The first card, which has no discount price, shows the shopping_cart_off drawable.
		assertEquals(R.drawable.shopping_cart_off, shadowOf(off.getDrawable()).getCreatedFromResId());
		assertFalse(off.isClickable());
		// The second card's trolley adds one unit straight to the cart.
		grid.getChildAt(1).findViewById(R.id.shopping_trolley).performClick();
		TestSupport.await("added", () -> "商品已经成功加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// The shared badge now counts one cart line.
		assertEquals("1", RuntimeContext.badgeView.getText().toString());
		assertNotNull(others.animLayout); // the fly-to-cart layer
		String cart = HomeJobsTest.getAs(server, TEL, "/sgw/shoppingCarts?longitude=&latitude=");
		// The server's cart must hold p12 with count 1.
		assertTrue(cart, cart.contains("\"productId\":\"p12\"") && cart.contains("\"count\":1"));

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		FragmentEmptyActivity detail = next(others, GoodsDetailsFragment.class);
		TestSupport.await("detail", () -> text(detail, R.id.name_of_commodity).equals("李锦记 蚝油"));
		// The first product has no discount price, so buy is disabled and the discount price is
		// hidden.
		assertFalse(detail.findViewById(R.id.btn_buy).isEnabled());
		assertFalse(detail.findViewById(R.id.discount_price).isShown());
	}

	@Test
	public void aFailedRefreshLeavesPullingUpAtTheSecondPage() throws Exception {
		Address xixi = new Address();
		xixi.setLocation(new Location("120.0780", "30.2710")); // shop 0020 offers 11 goods of "其他"
		// Only a location is set; listing goods needs no login.
		RuntimeContext.setUserAddress(xixi);
		FragmentEmptyActivity others = TestSupport.open(GoodsFragment.class, HomeJobsTest.args("ItemTitle", "其他"));
		View pullView = others.findViewById(R.id.goods_list);
		GridView grid = ((PullToRefreshGridView) pullView).getRefreshableView();
		TestSupport.await("first page", () -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
		// The failed refresh leaves the first page in place.
		failedPullDown(pullView, "获取商品信息失败");
		grid.setSelection(9);
		TestSupport.await("end of the first page", () -> grid.getLastVisiblePosition() == 9);
		pull(pullView, false);
		TestSupport.await("next page", () -> grid.getAdapter().getCount() > 10);
		// Exactly one more product arrives after the failure.
		assertEquals(11, grid.getAdapter().getCount());
	}

	/** A pull down while the stand-in can't be reached: the refresh fails with that toast. */
	public static void failedPullDown(View pullView, String toast) throws Exception {
		offline(true);
		pull(pullView, true);
		// Waits for the screen's failure toast before the app is pointed back.
		TestSupport.await("failed refresh", () -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Restored before returning, so the test's next request reaches the backend.
		offline(false);
	}

	/** Points the app at a port nobody listens on (its requests fail), or back at the stand-in. */
	private static void offline(boolean off) throws Exception {
		int port = TestSupport.PORT;
		if (off) {
			// Port 0 lets the OS pick a free port; the socket closes at the end of the block,
			// leaving that port unbound.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		// RuntimeContext.server holds host and port joined by a colon.
		RuntimeContext.server = "127.0.0.1:" + port;
		RemoteHelper.clearServerInfo();
		RemoteHelper.create(RuntimeEnvironment.getApplication()); // the screen's next request makes its adapter anew
	}

	@Test
	public void productDetailAddsToTheCartBehindALoginAndGoesToTheCart() throws Exception {
		MainActivity main = HomeJobsTest.startMain();
		// The grid of the first home section; its first item is the oil.
		GridView oil = (GridView) HomeJobsTest.sections(main, 5).getChildAt(0).findViewById(R.id.goods_catalog_list);
		oil.performItemClick(oil.getChildAt(0), 0, 0);
		FragmentEmptyActivity detail = next(main, GoodsDetailsFragment.class);
		TestSupport.await("detail", () -> text(detail, R.id.name_of_commodity).equals("金龙鱼 花生油"));
		assertEquals("\uffe589.00", text(detail, R.id.discount_price));
		assertEquals("\uffe599.00", text(detail, R.id.the_original_price));
		// At 1 the count goes no lower.
		detail.findViewById(R.id.reduction).performClick();
		assertEquals("1", text(detail, R.id.number));
		detail.findViewById(R.id.add).performClick();
		detail.findViewById(R.id.add).performClick();
		detail.findViewById(R.id.reduction).performClick();
		// 1 + 2 − 1 = 2.
		assertEquals("2", text(detail, R.id.number));

		// without a login the login screen opens; once logged in the same tap adds 2 to the cart
		detail.findViewById(R.id.btn_buy).performClick();
		// Without a login, the tap opens LoginActivity instead of adding to the cart.
		started(detail, LoginActivity.class);
		TestSupport.storeLogin(server, TEL);
		// The same tap after storeLogin adds the 2 units.
		detail.findViewById(R.id.btn_buy).performClick();
		TestSupport.await("added", () -> "商品已经成功加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		BadgeView badge = BadgeView.badge(detail, detail.findViewById(R.id.go_shopping_cart));
		// Both badges show 1 cart line while that line's count is 2.
		assertEquals("1", badge.getText().toString());
		assertEquals("1", RuntimeContext.badgeView.getText().toString());
		assertNotNull(detail.animLayout);
		String cart = HomeJobsTest.getAs(server, TEL, "/sgw/shoppingCarts?longitude=&latitude=");
		// The server's cart must hold p1 with count 2.
		assertTrue(cart, cart.contains("\"productId\":\"p1\"") && cart.contains("\"count\":2"));

		detail.findViewById(R.id.go_shopping_cart).performClick();
		Intent cartScreen = started(detail, ShoppingcartWithoutShopFragment.class);
		// The cart opens with backShow set, and the detail screen finishes.
		assertTrue(cartScreen.getBooleanExtra("backShow", false));
		assertTrue(detail.isFinishing());
	}
}
