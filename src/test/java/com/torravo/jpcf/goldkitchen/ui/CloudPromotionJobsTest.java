/*
 * Exercises cloud goods and rush-buy promotions against a local backend: paging the cloud grid,
 * buying within a count rule, and the answers for no address, out of area, not started and ended.
 * Several tests restart from a new server and a cleared RuntimeContext session so that one method
 * can play the next case as a different user or from a different address. Detail screens are
 * opened either from MainActivity or directly through TestSupport.open, with key and value pairs
 * from HomeJobsTest.args. Each successful buy is checked twice: once through the started
 * OrderConfirmFragment intent and once through the server's order list.
 */
package com.torravo.jpcf.goldkitchen.ui;

import static com.torravo.jpcf.goldkitchen.TestSupport.open;
import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static com.torravo.jpcf.goldkitchen.ui.HomeJobsTest.args;
import static com.torravo.jpcf.goldkitchen.ui.HomeJobsTest.next;
import static com.torravo.jpcf.goldkitchen.ui.HomeJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.pull.PullToRefreshGridView;
import com.torravo.framework.ui.widget.viewflow.ViewFlow;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.ui.cloud.CloudGoodsDetailFragment;
import com.torravo.jpcf.goldkitchen.ui.cloud.CloudGoodsFragment;
import com.torravo.jpcf.goldkitchen.ui.home.PromotionGoodsDetailFragment;
import com.torravo.jpcf.goldkitchen.ui.order.OrderConfirmFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Cloud goods (paged list, detail, buy) and the rush-buy promotion, with their out-of-area and ended answers. */
@RunWith(RobolectricTestRunner.class)
public class CloudPromotionJobsTest {

	/**
	 * The user whose address is added at 武林 or, in the out-of-area cases, in 宁波.
	 */
	static final String TEL = "13900000086";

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
	public void cloudGoodsArePagedAndADetailBuysWithinTheRuleToTheOrderConfirmation() throws Exception {
		MainActivity main = loggedInAtWulin();
		main.findViewById(R.id.tab_cloud).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		View pullView = main.findViewById(R.id.one_columns_gridview);
		GridView grid = ((PullToRefreshGridView) pullView).getRefreshableView();
		// The first page holds 10 products.
		TestSupport.await("first page", () -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
		View card = grid.getChildAt(0);
		assertEquals("五常 稻花香大米 5kg", text(card, R.id.goods_name));
		assertEquals("\uffe565.00", text(card, R.id.goods_price_discount));
		assertEquals("\uffe579.00", text(card, R.id.goods_price));
		assertEquals("128", text(card, R.id.goods_sales_num));
		// The grid is scrolled to position 9, the last of the first page, before pulling up.
		grid.setSelection(9);
		TestSupport.await("end of the first page", () -> grid.getLastVisiblePosition() == 9);
		// pull(..., false) pulls up for the next page; pull(..., true) pulls down to refresh, as
		// failedPullDown uses it.
		HomeJobsTest.pull(pullView, false);
		// The second page adds one product: 10 + 1 = 11.
		TestSupport.await("second page", () -> grid.getAdapter().getCount() == 11);

		grid.setSelection(0);
		TestSupport.await("top", () -> grid.getFirstVisiblePosition() == 0);
		// Once scrolled to the top, the first card is child 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		FragmentEmptyActivity detail = next(main, CloudGoodsDetailFragment.class);
		loaded(detail, R.id.btn_go_pay, "去结算");
		assertEquals("五常 稻花香大米 5kg", text(detail, R.id.goods_name));
		assertEquals("\uffe565.00", text(detail, R.id.total));
		// Five taps from 1 would reach 6, but the count stops at 5.
		for (int i = 0; i < 5; i++) {
			detail.findViewById(R.id.add).performClick();
		}
		assertEquals("5", text(detail, R.id.number)); // the rule's max
		detail.findViewById(R.id.reduction).performClick();
		assertEquals("4", text(detail, R.id.number));
		// 4 × ¥65.00 = ¥260.00.
		assertEquals("\uffe5260.00", text(detail, R.id.total));

		detail.findViewById(R.id.btn_go_pay).performClick();
		// A cloud buy passes deliveryType "4".
		assertOrderConfirmation(detail, "4");
	}

	@Test
	public void aFailedRefreshLeavesPullingUpAtTheSecondPageOfCloudGoods() throws Exception {
		// Opened directly, with no arguments and no login.
		FragmentEmptyActivity cloud = open(CloudGoodsFragment.class, args());
		View pullView = cloud.findViewById(R.id.one_columns_gridview);
		GridView grid = ((PullToRefreshGridView) pullView).getRefreshableView();
		TestSupport.await("first page", () -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
		// After a failed refresh the grid keeps its first page, and pulling up still loads the
		// second: 11 items.
		GoodsJobsTest.failedPullDown(pullView, "获取云直供商品列表失败");
		grid.setSelection(9);
		TestSupport.await("end of the first page", () -> grid.getLastVisiblePosition() == 9);
		HomeJobsTest.pull(pullView, false);
		TestSupport.await("next page", () -> grid.getAdapter().getCount() > 10);
		assertEquals(11, grid.getAdapter().getCount());
	}

	@Test
	public void cloudBuyNeedsAnAddressAndAnswersOutOfAreaAndEnded() throws Exception {
		// Key and value pairs for args: product p9 of f2 under cloud promotion c2.
		String[] c2 = {"productId", "p9", "franchiserId", "f2", "promotionId", "c2"};
		// A second user with a session but no address.
		TestSupport.userSession(server, "13900000087");
		TestSupport.storeLogin(server, "13900000087");
		FragmentEmptyActivity noAddress = open(CloudGoodsDetailFragment.class, args(c2));
		loaded(noAddress, R.id.btn_go_pay, "去结算");
		noAddress.findViewById(R.id.btn_go_pay).performClick();
		// Without an address, the buy opens the address form.
		started(noAddress, AddressAddFragment.class);

		// the page loaded before the login; the login at the tap brings an address out of the warehouse's area
		server = TestSupport.server();
		// Clears the first user's session so the next login starts fresh.
		RuntimeContext.clearSession();
		// A 宁波 address, outside the warehouse's area.
		HomeJobsTest.addAddress(server, TEL, "121.5600", "29.8700", "浙江省宁波市海曙区", "中山东路1号");
		TestSupport.storeLogin(server, TEL);
		FragmentEmptyActivity far = open(CloudGoodsDetailFragment.class, args(c2));
		loaded(far, R.id.btn_go_pay, "去结算");
		far.findViewById(R.id.btn_go_pay).performClick();
		// The out-of-area answer relabels the button.
		TestSupport.await("out of area", () -> text(far, R.id.btn_go_pay).equals("不在服务区"));
		// The dialog's positive button leads to the address choice dialog tagged "adf".
		switchAddress(far);

		// The third case starts from a new server and no session.
		server = TestSupport.server();
		RuntimeContext.clearSession();
		MainActivity main = loggedInAtWulin();
		FragmentEmptyActivity ended = open(CloudGoodsDetailFragment.class, args("productId", "p4", "franchiserId", "f1", "promotionId", "c1"));
		loaded(ended, R.id.btn_go_pay, "去结算");
		// The sale is ended after the page has loaded, so the ended answer arrives only at the
		// tap.
		server.endSale("c1");
		ended.findViewById(R.id.btn_go_pay).performClick();
		TestSupport.await("ended", () -> text(ended, R.id.btn_go_pay).equals("活动已结束"));
		assertEquals("活动已结束~", ShadowToast.getTextOfLatestToast());
		// The ended answer leaves MainActivity running.
		assertFalse(main.isFinishing());
	}

	@Test
	public void promotionFromTheBannerTotalsCountTimesDiscountPriceAndRushBuysToTheOrderConfirmation() throws Exception {
		MainActivity main = loggedInAtWulin();
		ViewFlow banners = (ViewFlow) main.findViewById(R.id.viewflow);
		// Both banners are awaited before the second one is tapped.
		TestSupport.await("banners", () -> banners.getChildCount() == 2);
		banners.getChildAt(1).performClick(); // the second banner: the promotion of p1 at shop 0007
		FragmentEmptyActivity promo = next(main, PromotionGoodsDetailFragment.class);
		loaded(promo, R.id.immediate_panic_buying, "立即抢购");
		assertEquals("金龙鱼 花生油 5L", text(promo, R.id.goods_name));
		assertEquals("\uffe559.00", text(promo, R.id.discount_price));
		assertEquals("\uffe599.00", text(promo, R.id.the_original_price));
		assertEquals("1", text(promo, R.id.number));
		// Count 1 × ¥59.00 = ¥59.00.
		assertEquals("\uffe559.00", text(promo, R.id.total));
		promo.findViewById(R.id.add).performClick();
		promo.findViewById(R.id.add).performClick();
		assertEquals("2", text(promo, R.id.number)); // the rule's max
		// 2 × ¥59.00 = ¥118.00.
		assertEquals("\uffe5118.00", text(promo, R.id.total));
		promo.findViewById(R.id.reduction).performClick();
		promo.findViewById(R.id.reduction).performClick();
		// Two taps from 2 stop at 1, not 0.
		assertEquals("1", text(promo, R.id.number));

		promo.findViewById(R.id.immediate_panic_buying).performClick();
		// A promotion buy passes deliveryType "3".
		assertOrderConfirmation(promo, "3");
	}

	@Test
	public void promotionAnswersNotStartedOutOfAreaAndEnded() throws Exception {
		// Promotion m2 loads with no login and has not started yet.
		FragmentEmptyActivity later = open(PromotionGoodsDetailFragment.class, args("productId", "p9", "franchiserId", "f2", "promotionId", "m2"));
		loaded(later, R.id.immediate_panic_buying, "未开始");
		assertFalse(later.findViewById(R.id.immediate_panic_buying).isEnabled());

		// loaded before the login, bought with an address out of the shop's area; then loaded there
		HomeJobsTest.addAddress(server, TEL, "121.5600", "29.8700", "浙江省宁波市海曙区", "中山东路1号");
		// The user's only address is in 宁波, outside the shop's area.
		TestSupport.storeLogin(server, TEL);
		String[] m1 = {"productId", "p1", "franchiserId", "f1", "promotionId", "m1"};
		FragmentEmptyActivity far = open(PromotionGoodsDetailFragment.class, args(m1));
		loaded(far, R.id.immediate_panic_buying, "立即抢购");
		far.findViewById(R.id.immediate_panic_buying).performClick();
		TestSupport.await("out of area", () -> text(far, R.id.immediate_panic_buying).equals("不在服务区"));
		switchAddress(far);
		// A page opened after the 宁波 address is already known gets the out-of-area answer at load,
		// with no tap.
		FragmentEmptyActivity there = open(PromotionGoodsDetailFragment.class, args(m1));
		TestSupport.await("out of area at load", () -> text(there, R.id.immediate_panic_buying).equals("不在服务区"));
		assertFalse(there.findViewById(R.id.immediate_panic_buying).isEnabled());
		// The ask dialog also shows at load.
		askDialog(there);

		server = TestSupport.server();
		RuntimeContext.clearSession();
		loggedInAtWulin();
		FragmentEmptyActivity ended = open(PromotionGoodsDetailFragment.class, args(m1));
		loaded(ended, R.id.immediate_panic_buying, "立即抢购");
		// Ended only after the page has loaded.
		server.endSale("m1");
		ended.findViewById(R.id.immediate_panic_buying).performClick();
		TestSupport.await("ended", () -> text(ended, R.id.immediate_panic_buying).equals("活动已结束"));
		assertEquals("活动已结束~", ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the page's product to load, then checks its buy button's words. */
	private static void loaded(FragmentEmptyActivity page, int button, String words) {
		// A non-empty goods_name is the sign that the product has loaded.
		TestSupport.await("product", () -> !text(page, R.id.goods_name).isEmpty());
		assertEquals(words, text(page, button));
	}

	/** The app started by a user with an address at 武林 (near shop 0007), logged in silently. */
	private MainActivity loggedInAtWulin() throws Exception {
		// This HomeJobsTest.addAddress takes the server and the phone number, not a cookie.
		HomeJobsTest.addAddress(server, TEL, "120.1695", "30.2763", "浙江省杭州市下城区", "武林广场1号");
		TestSupport.storeLogin(server, TEL);
		MainActivity main = HomeJobsTest.startMain();
		// Returns only once the silent login and the address are in RuntimeContext.
		TestSupport.await("silent login", () -> RuntimeContext.isLogin && RuntimeContext.isExistsUserAddress());
		return main;
	}

	private void assertOrderConfirmation(FragmentEmptyActivity from, String deliveryType) throws Exception {
		// The intent of the started confirmation, as answered by HomeJobsTest.started.
		Intent confirm = started(from, OrderConfirmFragment.class);
		String orderId = confirm.getStringExtra("orderId");
		assertEquals(deliveryType, confirm.getStringExtra("deliveryType"));
		// The user's first ten orders; the new order must be among them with the expected
		// deliveryType.
		String orders = HomeJobsTest.getAs(server, TEL, "/sgw/orders?startPos=0&amount=10");
		// The whole server answer is used as the failure message.
		assertTrue(orders, orders.contains("\"orderId\":\"" + orderId + "\"") && orders.contains("\"deliveryType\":\"" + deliveryType + "\""));
	}

	/** The "not in the service area" dialog; its "切换地址重试" opens the address choice. */
	private static void switchAddress(FragmentEmptyActivity activity) {
		// Taps the ask dialog's positive button, then checks the address choice dialog tagged
		// "adf".
		askDialog(activity).getDialog().findViewById(R.id.positiveButton).performClick();
		HomeJobsTest.dialog(activity, "adf");
	}

	private static android.support.v4.app.DialogFragment askDialog(FragmentEmptyActivity activity) {
		// The ask dialog is a child of the page fragment in fragment_full_empty, not of the
		// activity.
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_full_empty);
		// The dialog shows after an asynchronous answer, so it is awaited.
		TestSupport.await("ask dialog", () -> page.getChildFragmentManager().findFragmentByTag("SelectAddressDlg") != null);
		android.support.v4.app.DialogFragment ask = (android.support.v4.app.DialogFragment) page.getChildFragmentManager()
				.findFragmentByTag("SelectAddressDlg");
		assertEquals("您的位置不在服务区内, 换一个地址试试?", text(ask.getDialog().getWindow().getDecorView(), R.id.msg));
		return ask;
	}
}
