/*
 * Robolectric tests follow OrderStatusFragment while the local server moves an order on.
 * server.advance steps it from dispatching to stocking to delivering, and
 * TestSupport.completeOrder marks it received. Each test places an order for the single phone
 * number set up in setUp and opens the status screen as payment would. The poll helper advances
 * the main looper so the screen's own requests fire until the expected grid or status picture
 * appears. From that screen, tests open sub-order, dispatch-goods and map screens, and the last
 * test checks that polling pauses with the screen and resumes with it.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import static com.torravo.jpcf.goldkitchen.TestSupport.open;
import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static com.torravo.jpcf.goldkitchen.ui.order.OrdersJobsTest.fragmentOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.ui.home.ShopInMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Live order status, goods still being dispatched, a sub-order's goods and its receipt. */
@RunWith(RobolectricTestRunner.class)
public class OrderStatusJobsTest {

	/**
	 * Every test acts as this number; setUp stores its login and puts the app in the logged-in
	 * state through OrdersJobsTest.
	 */
	private static final String TEL = "13800000020";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		TestSupport.storeLogin(server, TEL);
		OrdersJobsTest.loggedIn();
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
	}

	@Test
	public void statusFollowsTheServerFromDispatchThroughDeliveryToReceipt() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1", "p2/f2");
		FragmentEmptyActivity status = openStatus(orderId, "1");
		GridView stock = grid(status, R.id.order_stock_gridview), delivery = grid(status, R.id.order_delivery_gridview);
		// Before dispatch, only the ordered picture is on, and the banner leading to the
		// dispatching goods is shown.
		poll("dispatching", () -> on(status, R.id.ordered_status_pic) && status.findViewById(R.id.ordered_detail_banner).isShown());
		assertFalse(on(status, R.id.order_stock_status_pic));

		server.advance(orderId); // dispatched: one sub-order per shop, stocking
		// Two products from two franchisers give two cards, one per shop, and the dispatch banner
		// hides.
		poll("stocking", () -> stock.getChildCount() == 2);
		assertFalse(status.findViewById(R.id.ordered_detail_banner).isShown());
		assertEquals("武林店", text(stock.getChildAt(0), R.id.shop_name));
		assertEquals("东站店", text(stock.getChildAt(1), R.id.shop_name));
		assertEquals("正在备货", text(stock.getChildAt(0), R.id.shop_status));
		assertTrue(on(status, R.id.order_stock_status_pic) && !on(status, R.id.order_delivery_status_pic));

		server.advance(orderId); // both shops deliver
		// Delivering moves both cards into the delivery grid and hides the stock grid.
		poll("delivering", () -> delivery.getChildCount() == 2 && !stock.isShown());
		assertEquals("分钟", text(delivery.getChildAt(0), R.id.expect_time_unit));
		assertTrue(delivery.getChildAt(0).findViewById(R.id.delivery_line).isShown());
		assertTrue(on(status, R.id.order_delivery_status_pic) && !on(status, R.id.order_complated_status_pic));

		// Card 1 is 东站店. Its phone view starts ACTION_DIAL, and its marker view opens a
		// ShopInMapFragment whose first marker is that shop.
		delivery.getChildAt(1).findViewById(R.id.shop_phone).performClick();
		Intent dial = shadowOf(status).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-85001012", dial.getDataString());
		delivery.getChildAt(1).findViewById(R.id.shop_marker).performClick();
		FragmentEmptyActivity map = TestSupport.startNext(status, FragmentEmptyActivity.class);
		assertTrue(fragmentOf(map) instanceof ShopInMapFragment);
		assertEquals("东站店", ((MapView) map.findViewById(R.id.mapview)).getMap().getMarkers().get(0).getTitle());

		TestSupport.completeOrder(server, TEL, orderId);
		GridView done = grid(status, R.id.order_complated_gridview);
		// After completion, both cards leave the delivery grid for the completed grid, and the
		// last status picture turns on.
		poll("received", () -> done.getChildCount() == 2 && !delivery.isShown());
		assertEquals("已送达", text(done.getChildAt(0), R.id.shop_status));
		assertTrue(on(status, R.id.order_complated_status_pic));
	}

	@Test
	public void pickupAndCloudOrdersShowTheirOwnStepsAndExpectedTimes() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "1", "3", "p1/f1");
		FragmentEmptyActivity status = openStatus(orderId, "3");
		assertEquals("去提货", text(status, R.id.order_step3));
		assertEquals("提货完成", text(status, R.id.order_step4));
		server.advance(orderId);
		server.advance(orderId);
		GridView delivery = grid(status, R.id.order_delivery_gridview);
		poll("ready for pickup", () -> delivery.getChildCount() == 1);
		View row = delivery.getChildAt(0);
		assertTrue(row.findViewById(R.id.picked_up_line).isShown());
		assertFalse(row.findViewById(R.id.delivery_line).isShown());
		assertEquals("杭州市下城区体育场路218号", text(row, R.id.shop_address));

		// a cloud direct-supply order: expected in days, the steps stay the delivery ones
		String cookie = TestSupport.userSession(server, TEL);
		String addressId = TestSupport.getAs(cookie, "/sgw/Users/Addresses", "addressId");
		String cloud = TestSupport.postAs(cookie, "/sgw/order/cloudBuying", "{\"productId\":\"p4\",\"franchiserId\":\"f1\","
				+ "\"promotionId\":\"c1\",\"count\":\"1\",\"addressId\":\"" + addressId + "\"}", "orderId");
		TestSupport.postAs(cookie, "/sgw/order/pay", "{\"orderId\":\"" + cloud + "\",\"payType\":\"1\",\"deliveryType\":\"4\"}", "orderId");
		server.advance(cloud);
		server.advance(cloud);
		FragmentEmptyActivity cloudStatus = openStatus(cloud, "4");
		GridView cloudDelivery = grid(cloudStatus, R.id.order_delivery_gridview);
		poll("cloud delivering", () -> cloudDelivery.getChildCount() == 1);
		assertEquals("配送中", text(cloudStatus, R.id.order_step3));
		assertEquals("2", text(cloudDelivery.getChildAt(0), R.id.expect_time));
		assertEquals("天", text(cloudDelivery.getChildAt(0), R.id.expect_time_unit));
	}

	@Test
	public void goodsStillBeingDispatchedOpenFromTheStatusBanner() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1", "p2/f2");
		FragmentEmptyActivity status = openStatus(orderId, "1");
		poll("dispatching", () -> status.findViewById(R.id.ordered_detail_banner).isShown());
		status.findViewById(R.id.ordered_detail_banner).performClick();
		FragmentEmptyActivity dispatch = TestSupport.startNext(status, FragmentEmptyActivity.class);
		ListView goods = (ListView) dispatch.findViewById(R.id.goods_list);
		TestSupport.await("dispatch goods", () -> goods.getChildCount() == 2);
		assertEquals("派单中商品信息", text(dispatch, R.id.title));
		assertEquals("金龙鱼 花生油 5L", text(goods.getChildAt(0), R.id.my_order_goods_name));
		assertEquals("2", text(dispatch, R.id.order_total_goods_num));
		assertEquals("\uffe5208.00", text(dispatch, R.id.order_total_price));
		assertEquals("请等待派单", text(dispatch, R.id.btn_confirm_receive));
		assertFalse(dispatch.findViewById(R.id.btn_confirm_receive).isClickable());
	}

	@Test
	public void deliveringSubOrderShowsItsGoodsAndIsConfirmedReceived() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1", "p2/f2");
		server.advance(orderId);
		server.advance(orderId);
		FragmentEmptyActivity status = openStatus(orderId, "1");
		GridView delivery = grid(status, R.id.order_delivery_gridview);
		poll("delivering", () -> delivery.getChildCount() == 2);
		// Clicking the first delivery card opens its sub-order, titled by its shop. Confirming it
		// shows a success toast, and later polls move only that card to the completed grid.
		delivery.performItemClick(delivery.getChildAt(0), 0, 0);
		FragmentEmptyActivity sub = TestSupport.startNext(status, FragmentEmptyActivity.class);
		ListView goods = (ListView) sub.findViewById(R.id.goods_list);
		TestSupport.await("sub-order goods", () -> goods.getChildCount() == 1);
		assertEquals("武林店", text(sub, R.id.title));
		assertEquals("金龙鱼 花生油 5L", text(goods.getChildAt(0), R.id.my_order_goods_name));
		assertEquals("确认收货", text(sub, R.id.btn_confirm_receive));

		sub.findViewById(R.id.btn_confirm_receive).performClick();
		TestSupport.await("receipt", () -> "武林店确认收货成功".equals(ShadowToast.getTextOfLatestToast()));
		GridView done = grid(status, R.id.order_complated_gridview);
		poll("moved on", () -> done.getChildCount() == 1 && delivery.getChildCount() == 1);
		assertEquals("武林店", text(done.getChildAt(0), R.id.shop_name));
		assertEquals("东站店", text(delivery.getChildAt(0), R.id.shop_name));
	}

	@Test
	public void subOrdersNotDeliveringOnlyShowTheirStatusAndARefusedReceiptCanBeRetried() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1", "p2/f2");
		server.advance(orderId);
		FragmentEmptyActivity status = openStatus(orderId, "1");
		GridView stock = grid(status, R.id.order_stock_gridview), delivery = grid(status, R.id.order_delivery_gridview);
		poll("stocking", () -> stock.getChildCount() == 2);
		stock.performItemClick(stock.getChildAt(0), 0, 0);
		FragmentEmptyActivity waiting = TestSupport.startNext(status, FragmentEmptyActivity.class);
		assertEquals("请等待配送", text(waiting, R.id.btn_confirm_receive));
		assertFalse(waiting.findViewById(R.id.btn_confirm_receive).isClickable());

		server.advance(orderId);
		poll("delivering", () -> delivery.getChildCount() == 2);
		// Position 1 matches child 1, so the second shop's sub-order opens.
		delivery.performItemClick(delivery.getChildAt(1), 1, 0);
		FragmentEmptyActivity confirm = TestSupport.startNext(status, FragmentEmptyActivity.class);
		TestSupport.completeOrder(server, TEL, orderId); // received in the meantime: the server refuses a second receipt
		confirm.findViewById(R.id.btn_confirm_receive).performClick();
		TestSupport.await("refused", () -> "东站店确认收货失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(confirm.findViewById(R.id.btn_confirm_receive).isClickable());

		GridView done = grid(status, R.id.order_complated_gridview);
		poll("received", () -> done.getChildCount() == 2);
		done.performItemClick(done.getChildAt(1), 1, 0);
		FragmentEmptyActivity received = TestSupport.startNext(status, FragmentEmptyActivity.class);
		assertEquals("已完成收货", text(received, R.id.btn_confirm_receive));
		assertFalse(received.findViewById(R.id.btn_confirm_receive).isClickable());
	}

	@Test
	public void anAnswerArrivingAfterLeavingPollsNoMoreUntilTheScreenIsBack() throws Exception {
		String orderId = TestSupport.placeOrder(server, TEL, "1", "1", "p1/f1");
		server.advance(orderId); // stocking
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentEmptyActivity.class)
				.putExtra("fagmentCls", OrderStatusFragment.class.getName()).putExtra("orderId", orderId).putExtra("deliveryType", "1");
		ActivityController<FragmentEmptyActivity> screen = Robolectric.buildActivity(FragmentEmptyActivity.class, intent).create().start().resume();
		screen.pause(); // its first status request is still on its way
		GridView stock = grid(screen.get(), R.id.order_stock_gridview), delivery = grid(screen.get(), R.id.order_delivery_gridview);
		TestSupport.await("its answer, after leaving", () -> stock.getAdapter().getCount() == 1);
		server.advance(orderId); // delivering
		for (int i = 0; i < 3; i++) {
			// Each turn moves the clock one second, enough for any one-second poll to fire, and
			// the 200 ms sleep lets a server answer land.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(200);
		}
		TestSupport.await("answers in", () -> true);
		assertEquals(0, delivery.getAdapter().getCount());
		screen.resume();
		poll("polling again", () -> delivery.getAdapter().getCount() == 1);
	}

	// ---- helpers ----

	/** The status screen as paying opens it (UI.goOrderStatus). */
	private static FragmentEmptyActivity openStatus(String orderId, String deliveryType) {
		Bundle args = new Bundle();
		args.putCharSequence("orderId", orderId);
		args.putCharSequence("orderTime", null);
		args.putCharSequence("deliveryType", deliveryType);
		return open(OrderStatusFragment.class, args);
	}

	private static GridView grid(FragmentEmptyActivity activity, int id) {
		return (GridView) activity.findViewById(id);
	}

	private static boolean on(FragmentEmptyActivity activity, int id) {
		ImageView pic = (ImageView) activity.findViewById(id);
		// A picture counts as on only when its drawable was created from order_status_on; any
		// other resource, or a drawable not made from a resource, reads as off.
		return shadowOf(pic.getDrawable()).getCreatedFromResId() == R.drawable.order_status_on;
	}

	/** Lets the screen's one-second polling run (clock moved on a second each turn) until the condition holds, at most 10 s. */
	private static void poll(String what, BooleanSupplier condition) throws InterruptedException {
		// The 10 s limit is wall-clock time, not looper time. Each turn moves the looper 250 ms,
		// so four turns make one poll period, and the 20 ms sleep lets background answers arrive.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(20);
		}
	}
}
