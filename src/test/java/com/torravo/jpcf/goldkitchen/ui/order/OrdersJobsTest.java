/*
 * Drives the app's order screens under Robolectric against a BackendServer, checking order list
 * paging and order, status labels, the screen each tap opens, paying an unpaid order, order info
 * and detail, and food-safety trace cards. setUp stores a login for TEL on the server and opens
 * the Me screen until silent login completes, so every test starts logged in. Tests seed orders
 * through TestSupport, open a screen with open() or by tapping, and wait with TestSupport.await
 * for loads before reading views by id. Navigation is checked from the next started intent, whose
 * extras carry the fragment class name and the order id.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import static com.torravo.jpcf.goldkitchen.TestSupport.open;
import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.ui.GoodsJobsTest;
import com.torravo.jpcf.goldkitchen.ui.home.ShopInMapFragment;
import com.torravo.jpcf.goldkitchen.ui.me.MeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendServer;

/** My orders, paying an unpaid order, order info and detail, food-safety traces. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {

	/**
	 * The phone number used both for the stored login and for every placed order, so all seeded
	 * orders belong to the logged-in user; the trace test also expects it on each card.
	 */
	private static final String TEL = "13800000010";
	private BackendServer server;
	/**
	 * Me screen opened in setUp; the tests that reach my orders or safety traces by tapping start
	 * from it.
	 */
	private FragmentEmptyActivity me;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		TestSupport.storeLogin(server, TEL);
		// Must come after storeLogin, since loggedIn waits for RuntimeContext.isLogin to turn
		// true.
		me = loggedIn();
	}

	@After
	public void tearDown() throws InterruptedException {
		// JUnit runs this after every test, passing or failing, so it is the shared cleanup point.
		TestSupport.drain();
	}

	@Test
	public void myOrdersFromMeArePagedNewestFirstWithStatusLabelsAndRoutes() throws Exception {
		// One completed order, nine in progress and one unpaid make 11 orders; with 10 per page
		// and newest first, page one holds the unpaid order then the nine tracking ones, and the
		// older completed order alone makes up page two.
		String done = TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1");
		TestSupport.completeOrder(server, TEL, done);
		String[] tracking = new String[9];
		for (int i = 0; i < tracking.length; i++) {
			tracking[i] = TestSupport.placeOrder(server, TEL, "1", "1", "p6/f1");
		}
		String unpaid = TestSupport.placeOrder(server, TEL, "3", "1", "p10/f1");

		me.findViewById(R.id.my_order).performClick();
		// The click starts the orders screen only after some work finishes, so wait for a started
		// intent before startNext.
		TestSupport.await("orders screen", () -> shadowOf(me).peekNextStartedActivity() != null);
		FragmentEmptyActivity list = TestSupport.startNext(me, FragmentEmptyActivity.class);
		GridView grid = grid(list);
		TestSupport.await("first page", () -> grid.getAdapter().getCount() == 10);
		assertEquals("我的订单", text(list, R.id.title));
		assertEquals(unpaid, text(row(grid, 0), R.id.order_sn));
		assertEquals("待支付", text(row(grid, 0), R.id.order_status_desc));
		assertEquals(tracking[8], text(row(grid, 1), R.id.order_sn));
		assertEquals("配送状态", text(row(grid, 1), R.id.order_status_desc));

		// The label and the row route differently: for an order in delivery the label opens
		// OrderStatusFragment and the row opens OrderInfoFragment, both with the order id.
		row(grid, 1).findViewById(R.id.order_status_desc).performClick();
		assertOpened(list, OrderStatusFragment.class, tracking[8]);
		grid.performItemClick(row(grid, 1), 1, 0);
		assertOpened(list, OrderInfoFragment.class, tracking[8]);

		// A pull up only loads more once the list sits at its end, so scroll there first.
		scrollToEnd(grid);
		pull(list, false);
		TestSupport.await("second page", () -> grid.getAdapter().getCount() == 11);
		// Read from the adapter because row 10 may not be laid out yet; the second scroll brings
		// it on screen before its view is read.
		assertEquals(done, ((Map<?, ?>) grid.getAdapter().getItem(10)).get("orderId"));
		scrollToEnd(grid);
		assertEquals("已完成", text(row(grid, 10), R.id.order_status_desc));
		// A completed order's row opens OrderDetailFragment, not OrderInfoFragment.
		grid.performItemClick(row(grid, 10), 10, 0);
		assertOpened(list, OrderDetailFragment.class, done);
	}

	@Test
	public void unpaidOrderIsPaidFromTheListThroughAlipay() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "3", "1", "p1/f1");
		FragmentEmptyActivity list = open(OrdersFragment.class, new Bundle());
		GridView grid = grid(list);
		TestSupport.await("order card", () -> grid.getChildCount() == 1);
		// Without answerPaidOnceForTest, PayTask.pay never answers paid, so this first tap ends in
		// the failure toast; the list finishes and starts a fresh one.
		row(grid, 0).findViewById(R.id.order_status_desc).performClick();
		TestSupport.await("unpaid answer", () -> shadowOf(list).peekNextStartedActivity() != null);
		assertEquals("支付失败, 请重新支付", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());

		FragmentEmptyActivity again = TestSupport.startNext(list, FragmentEmptyActivity.class);
		GridView grid2 = grid(again);
		TestSupport.await("order card", () -> grid2.getChildCount() == 1);
		assertEquals("待支付", text(row(grid2, 0), R.id.order_status_desc));
		// Must precede the tap: the paid answer is consumed by the next valid pay call only.
		PayTask.answerPaidOnceForTest();
		row(grid2, 0).findViewById(R.id.order_status_desc).performClick();
		TestSupport.await("status screen", () -> shadowOf(again).peekNextStartedActivity() != null);
		assertOpened(again, OrderStatusFragment.class, orderId);
		server.advance(orderId); // paid: fulfilment has started on the server
	}

	@Test
	public void emptyListTextThenAPaymentAwaitingConfirmationOpensTheInfo() throws Exception {
		FragmentEmptyActivity list = open(OrdersFragment.class, new Bundle());
		TestSupport.await("empty text", () -> "当前没有订单哦~".equals(text(list, R.id.empty_textview)));
		assertTrue(list.findViewById(R.id.empty_textview).isShown());
		String orderId = TestSupport.placeOrder(server, TEL, "3", "1", "p1/f1");
		// The callback post changes the order's state on the server only; the open list shows it
		// after a pull-down refresh, labelled 支付待确认.
		TestSupport.postAs(TestSupport.userSession(server, TEL), "/sgw/order/alipayCallback",
				"{\"orderId\":\"" + orderId + "\",\"resultStatus\":\"8000\",\"from\":\"Mobile\"}", "payStatus");
		pull(list, true);
		GridView grid = grid(list);
		TestSupport.await("order card", () -> grid.getChildCount() == 1);
		assertTrue(!list.findViewById(R.id.empty_textview).isShown());
		assertEquals("支付待确认", text(row(grid, 0), R.id.order_status_desc));
		row(grid, 0).findViewById(R.id.order_status_desc).performClick();
		assertOpened(list, OrderInfoFragment.class, orderId);
	}

	@Test
	public void orderInProgressShowsItsInfo() throws Exception {
		// Two products give two goods rows; the second row is the one checked.
		String orderId = TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1", "p2/f2");
		FragmentEmptyActivity list = open(OrdersFragment.class, new Bundle());
		GridView grid = grid(list);
		TestSupport.await("order card", () -> grid.getChildCount() == 1);
		grid.performItemClick(row(grid, 0), 0, 0);
		FragmentEmptyActivity info = TestSupport.startNext(list, FragmentEmptyActivity.class);
		TestSupport.await("order info", () -> orderId.equals(text(info, R.id.order_sn)));
		assertEquals("未完成", text(info, R.id.order_status));
		assertEquals("货到付款", text(info, R.id.pay_type));
		assertEquals("立即送", text(info, R.id.delivery_type));
		assertEquals("王小明", text(info, R.id.order_receiver));
		assertEquals("浙江省杭州市下城区 中山北路1号", text(info, R.id.order_receiver_address));
		// The amount is shown after the fullwidth currency sign.
		assertEquals("\uffe5208.00", text(info, R.id.order_goods_amount_total));
		ListView goods = (ListView) info.findViewById(R.id.goods_list);
		TestSupport.await("goods rows", () -> goods.getChildCount() == 2);
		assertEquals("鲁花 压榨菜籽油 5L", text(goods.getChildAt(1), R.id.my_order_goods_name));
	}

	@Test
	public void completedOrderShowsShopsGoodsAndItsSafetyTrace() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "1", "3", "p1/f1", "p2/f2");
		TestSupport.completeOrder(server, TEL, orderId);
		Bundle args = new Bundle();
		args.putCharSequence("orderId", orderId);
		FragmentEmptyActivity detail = open(OrderDetailFragment.class, args);
		TestSupport.await("order detail", () -> orderId.equals(text(detail, R.id.order_sn)));
		assertEquals("已完成", text(detail, R.id.order_status));
		assertEquals("自提", text(detail, R.id.delivery_type));
		ViewGroup shops = (ViewGroup) detail.findViewById(R.id.order_detail_list_containner);
		// One child per shop, in the order asserted below.
		assertEquals(2, shops.getChildCount());
		assertEquals("武林店", text(shops.getChildAt(0), R.id.shop_name));
		assertEquals("东站店", text(shops.getChildAt(1), R.id.shop_name));
		ListView goods = (ListView) shops.getChildAt(1).findViewById(R.id.order_shop_goods_list);
		assertEquals("鲁花 压榨菜籽油 5L", text(goods.getChildAt(0), R.id.my_order_goods_name));

		// Tapping a shop's name line opens that shop in a map screen.
		shops.getChildAt(1).findViewById(R.id.shop_name_line).performClick();
		FragmentEmptyActivity map = TestSupport.startNext(detail, FragmentEmptyActivity.class);
		assertTrue(fragmentOf(map) instanceof ShopInMapFragment);

		detail.findViewById(R.id.btn_safety_trace).performClick();
		FragmentEmptyActivity trace = TestSupport.startNext(detail, FragmentEmptyActivity.class);
		GridView cards = grid(trace);
		TestSupport.await("trace cards", () -> cards.getAdapter().getCount() == 2);
		scrollToEnd(cards);
		assertEquals("东站店", text(row(cards, 1), R.id.shop_name));
		assertEquals("浙江鲜达食品有限公司", text(row(cards, 1), R.id.franchiser_name));
	}

	@Test
	public void safetyTracesFromMeOneCardPerProductNewestFirstPagedByOrder() throws Exception {
		FragmentEmptyActivity empty = openFromMe(me);
		TestSupport.await("empty text", () -> "您还没有购买过任何商品".equals(text(empty, R.id.empty_textview)));
		assertTrue(empty.findViewById(R.id.empty_textview).isShown());

		String[] orders = new String[6];
		for (int i = 0; i < orders.length; i++) {
			// Six orders of two products each give 12 trace cards, one per product: 10 on page one
			// and 2 on page two; the newest order uses a different first product so card 0 shows
			// it.
			orders[i] = TestSupport.placeOrder(server, TEL, "1", "1", i == 5 ? "p10/f1" : "p1/f1", "p2/f2");
			server.advance(orders[i]); // dispatched to the shops: stocking
		}
		FragmentEmptyActivity traces = openFromMe(me);
		GridView cards = grid(traces);
		TestSupport.await("first page", () -> cards.getAdapter().getCount() == 10);
		assertEquals("海天 生抽酱油 1.9L", text(cards.getChildAt(0), R.id.goods_name));
		assertEquals(TEL, text(cards.getChildAt(0), R.id.me_phone));
		assertEquals("0571-85001007", text(cards.getChildAt(0), R.id.shop_phone));
		scrollToEnd(cards);
		pull(traces, false);
		TestSupport.await("second page", () -> cards.getAdapter().getCount() == 12);
		// The last card belongs to the oldest order, showing cards run newest first across pages.
		assertEquals(orders[0], ((Map<?, ?>) cards.getAdapter().getItem(11)).get("orderId"));
	}

	@Test
	public void aFailedRefreshLeavesPullingUpAtTheSecondPageOfOrdersAndOfTraces() throws Exception {
		// Eleven orders, each advanced to give one trace, make 11 rows on both screens: a full
		// page plus one.
		for (int i = 0; i < 11; i++) {
			server.advance(TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1")); // one trace each
		}
		String[] toasts = {"获取订单列表失败", "获取商品的溯源信息失败, 请重试!"};
		Class<?>[] screens = {OrdersFragment.class, SafetyTraceFragment.class};
		for (int i = 0; i < screens.length; i++) {
			FragmentEmptyActivity list = open(screens[i], new Bundle());
			GridView grid = grid(list);
			// Also waits for laid-out children, since failedPullDown drags the visible view.
			TestSupport.await("first page", () -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
			// After a failed pull-down refresh, pulling up must still fetch exactly page two,
			// leaving 11 rows.
			GoodsJobsTest.failedPullDown(list.findViewById(R.id.one_columns_gridview), toasts[i]);
			scrollToEnd(grid);
			pull(list, false);
			TestSupport.await("next page", () -> grid.getAdapter().getCount() > 10);
			assertEquals(11, grid.getAdapter().getCount());
		}
	}

	// ---- helpers ----

	/** The app logs in silently, as on opening the Me tab, before the screens reached only when logged in open. */
	static FragmentEmptyActivity loggedIn() {
		FragmentEmptyActivity me = open(MeFragment.class, new Bundle());
		TestSupport.await("silent login", () -> RuntimeContext.isLogin);
		return me;
	}

	private static FragmentEmptyActivity openFromMe(FragmentEmptyActivity me) {
		me.findViewById(R.id.my_safety_trace).performClick();
		TestSupport.await("traces screen", () -> shadowOf(me).peekNextStartedActivity() != null);
		return TestSupport.startNext(me, FragmentEmptyActivity.class);
	}

	static android.support.v4.app.Fragment fragmentOf(FragmentEmptyActivity activity) {
		// The fragment hosted in the fragment_full_empty container, or null when none is there.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_full_empty);
	}

	private static GridView grid(Activity activity) {
		// The id names the pull-to-refresh wrapper; the list itself is its refreshable view.
		return (GridView) ((PullToRefreshBase<?>) activity.findViewById(R.id.one_columns_gridview)).getRefreshableView();
	}

	/** Scrolls the list to its end, as the user does before pulling up for more. */
	private static void scrollToEnd(AbsListView list) {
		// setSelection alone may leave the last row partly shown, so the await keeps scrolling by
		// a large amount until the last position is visible and the list cannot scroll further
		// down.
		list.setSelection(list.getCount() - 1);
		TestSupport.await("list at its end", () -> {
			list.scrollListBy(10000);
			return list.getLastVisiblePosition() == list.getCount() - 1 && !list.canScrollList(1);
		});
	}

	private static View row(AbsListView list, int position) {
		// getChildAt counts only laid-out rows, so shift by the first visible position: position
		// 10 with first visible 3 is child 7; an off-screen position gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void assertOpened(Activity from, Class<?> fragment, String orderId) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The extra key is read with the spelling the app uses.
		assertEquals(fragment.getName(), next.getStringExtra("fagmentCls"));
		// String.valueOf lets the id compare as text whatever type the extra holds, such as the
		// CharSequence put by the detail test.
		assertEquals(orderId, String.valueOf(next.getExtras().get("orderId")));
	}

	/** Drags the list's pull view down (from the top) or up (at the end) far enough to refresh. */
	static void pull(Activity activity, boolean down) {
		View view = activity.findViewById(R.id.one_columns_gridview);
		long t = SystemClock.uptimeMillis();
		// The drag goes 600 pixels from the view's middle, downward for a refresh and upward for
		// more.
		float y = view.getHeight() / 2f, to = down ? y + 600 : y - 600;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Three moves reach 1/3, 2/3 and all of the distance, then UP stays at the end via
			// Math.min(i, 3): from y=400 pulling down, 600, 800, 1000 and UP at 1000, timed t+1 to
			// t+4.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 50, y + (to - y) * Math.min(i, 3) / 3, 0));
		}
	}
}
