/*
 * Checks the order confirmation screen against a local backend: its address, fee, pay and delivery
 * choices, the booked-time dialog, and where each pay path leads. setUp seeds one address and one
 * cart line for CartJobsTest's number before storeLogin, and checkOutFromCart reaches the
 * confirmation through CartJobsTest's cart helpers. confirmNewOrder instead posts an order
 * straight to the server and opens the confirmation with the same extras the cart passes, so later
 * cases need no cart screen. After each tap on a choice, pick waits for go_pay to be clickable
 * again, which the tests take as the sign that the totals have refreshed.
 */
package com.torravo.jpcf.goldkitchen.ui;

import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.wheel.WheelView;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.ui.order.OrderConfirmFragment;
import com.torravo.jpcf.goldkitchen.ui.order.OrderStatusFragment;
import com.torravo.jpcf.goldkitchen.ui.order.OrdersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import backend.BackendServer;

/** The order confirmation from the cart, delivery type and time, paying cash or with Alipay. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {

	private BackendServer server;
	private String cookie;
	private String addressId;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.serverPastTheGuide();
		cookie = TestSupport.userSession(server, CartJobsTest.TEL);
		// Kept for confirmNewOrder, whose order posts need this address id.
		addressId = CartJobsTest.addAddress(cookie, "王武", "120.1695", "30.2763", "浙江省杭州市下城区", "武林广场1号");
		// The single cart line for checkOutFromCart; the only address is also the default.
		cartLine();
		TestSupport.storeLogin(server, CartJobsTest.TEL);
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
	}

	/** 海天 生抽酱油 (p10/f1, ¥16.80, shop 0007) into the server's cart; answers the line id. */
	private String cartLine() throws Exception {
		// Each call adds a fresh line of one unit and answers its id.
		return TestSupport.postAs(cookie, "/sgw/shoppingCart/add",
				"{\"productId\":\"p10\",\"franchiserId\":\"f1\",\"promotionId\":\"0\",\"count\":\"1\"}", "id");
	}

	@Test
	public void confirmationShowsTheOrderDeliveryChoicesChangeItAndCashOpensTheStatus() throws Exception {
		FragmentEmptyActivity confirm = checkOutFromCart();
		// The receiver fields come from the only address.
		assertEquals("王武", text(confirm, R.id.order_receiver));
		assertEquals(CartJobsTest.TEL, text(confirm, R.id.order_receiver_phone));
		assertEquals("浙江省杭州市下城区武林广场1号", text(confirm, R.id.order_receiver_address));
		// The initial ¥3.00 fee belongs to the delivery type checked by default, row 1 of the
		// delivery list.
		assertEquals("\uffe53.00", text(confirm, R.id.delivery_fee));
		ListView pays = list(confirm, R.id.pay_type_list), deliveries = list(confirm, R.id.delivery_type_list);
		// Row 0 of the pay list is the one checked first.
		assertEquals("货到付款", choice(pays, 0));
		assertTrue(checked(pays, 0));
		assertEquals("支付宝", choice(pays, 1));
		assertEquals("立即送", choice(deliveries, 0));
		assertEquals("自提", choice(deliveries, 2));
		assertTrue(checked(deliveries, 1));
		// The booked time starts as a window later today, shown as two HH:mm times.
		assertTrue(text(confirm, R.id.delivery_time).matches("今天 \\d\\d:\\d\\d - \\d\\d:\\d\\d"));
		// The goods list fills when the banner is tapped, so its row is awaited.
		confirm.findViewById(R.id.goods_info_banner).performClick();
		ListView goods = list(confirm, R.id.platform_product_list);
		TestSupport.await("goods row", () -> goods.getChildCount() == 1);
		assertEquals("海天 生抽酱油 1.9L", ((TextView) goods.getChildAt(0).findViewById(R.id.my_order_goods_name)).getText().toString());

		pick(confirm, deliveries, 2);
		assertEquals("自提", text(confirm, R.id.delivery_time));
		// Pickup drops the fee, leaving only the product: ¥16.80 + ¥0.00 = ¥16.80.
		TestSupport.await("pickup costs nothing", () -> text(confirm, R.id.order_amount_total).equals("\uffe516.80"));
		assertEquals("\uffe50.00", text(confirm, R.id.delivery_fee));
		pick(confirm, deliveries, 0);
		assertEquals("预计30分钟左右送达", text(confirm, R.id.delivery_time));
		// Row 0 costs ¥5.00: ¥16.80 + ¥5.00 = ¥21.80.
		TestSupport.await("express fee", () -> text(confirm, R.id.order_amount_total).equals("\uffe521.80"));

		// booked delivery: tomorrow's first window from the server's rules
		pick(confirm, deliveries, 1);
		// Opens the time dialog; the date wheel is set to item 1, the day after today, before the
		// dialog is confirmed.
		confirm.findViewById(R.id.delivery_time_next).performClick();
		Dialog times = ShadowDialog.getLatestDialog();
		((WheelView) times.findViewById(R.id.date_wheel)).setCurrentItem(1);
		times.findViewById(R.id.positiveButton).performClick();
		assertEquals("明天 09:00 - 10:00", text(confirm, R.id.delivery_time));
		// The booked fee is ¥3.00, so ¥16.80 + ¥3.00 = ¥19.80; go_pay becoming clickable marks the
		// refresh as done.
		TestSupport.await("booked fee", () -> text(confirm, R.id.order_amount_total).equals("\uffe519.80") && confirm.findViewById(R.id.go_pay).isClickable());

		confirm.findViewById(R.id.go_pay).performClick();
		// Cash goes straight to the status screen and finishes the confirmation.
		FragmentEmptyActivity status = CartJobsTest.awaitStarted(confirm);
		assertEquals(OrderStatusFragment.class.getName(), status.getIntent().getStringExtra("fagmentCls"));
		// The status screen receives the booked delivery as deliveryType "2".
		assertEquals("2", status.getIntent().getStringExtra("deliveryType"));
		assertTrue(confirm.isFinishing());
		String orderId = status.getIntent().getStringExtra("orderId");
		// The expected date is computed from the device clock in the server's yyyy-MM-dd form.
		String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow());
		// The chosen window is stored on the order as hopeSendTime and hopeSendTime2.
		assertEquals(tomorrow + " 09:00:00", TestSupport.getAs(cookie, "/sgw/order/orderInfo?orderId=" + orderId, "hopeSendTime"));
		assertEquals(tomorrow + " 10:00:00", TestSupport.getAs(cookie, "/sgw/order/orderInfo?orderId=" + orderId, "hopeSendTime2"));
		// A cash order gets payStatus "3", the same value the paid Alipay order reaches in the
		// next test.
		assertEquals("3", TestSupport.getAs(cookie, "/sgw/order/orderInfo?orderId=" + orderId, "payStatus"));
	}

	@Test
	public void alipayUnpaidGoesToTheOrderListPaidToTheStatusOtherPayTypesAreRefused() throws Exception {
		// the Alipay stand-in answers unpaid: toast and the order list, the order stays unpaid
		FragmentEmptyActivity confirm = checkOutFromCart();
		// Kept so the order's payStatus can be read after the failed payment.
		String unpaid = confirm.getIntent().getStringExtra("orderId");
		// Row 1 of the pay list is 支付宝.
		pick(confirm, list(confirm, R.id.pay_type_list), 1);
		confirm.findViewById(R.id.go_pay).performClick();
		FragmentEmptyActivity orders = CartJobsTest.awaitStarted(confirm);
		assertEquals(OrdersFragment.class.getName(), orders.getIntent().getStringExtra("fagmentCls"));
		// An unpaid answer toasts and opens the order list instead of the status screen.
		assertEquals("支付失败, 请重新支付", ShadowToast.getTextOfLatestToast());
		assertTrue(confirm.isFinishing());
		// The unpaid order reads payStatus "1", against "3" after a paid answer.
		assertEquals("1", TestSupport.getAs(cookie, "/sgw/order/orderInfo?orderId=" + unpaid, "payStatus"));

		// paid: the callback reaches the server, then the status opens
		confirm = confirmNewOrder();
		pick(confirm, list(confirm, R.id.pay_type_list), 1);
		// Set just before the tap; the status screen and payStatus "3" below depend on this
		// payment answering paid.
		PayTask.answerPaidOnceForTest();
		confirm.findViewById(R.id.go_pay).performClick();
		FragmentEmptyActivity status = CartJobsTest.awaitStarted(confirm);
		assertEquals(OrderStatusFragment.class.getName(), status.getIntent().getStringExtra("fagmentCls"));
		assertEquals("3", TestSupport.getAs(cookie, "/sgw/order/orderInfo?orderId=" + status.getIntent().getStringExtra("orderId"), "payStatus"));

		// a pay type the app does not support (微信) is refused before any request
		server.setPayTypes("1,3,4");
		// The new order's confirmation lists the server's three pay types in that order, so 微信 is
		// row 2.
		confirm = confirmNewOrder();
		ListView pays = list(confirm, R.id.pay_type_list);
		assertEquals("微信", choice(pays, 2));
		pick(confirm, pays, 2);
		// The tap only toasts: it neither starts a screen nor finishes the confirmation.
		confirm.findViewById(R.id.go_pay).performClick();
		assertEquals("暂不支持该支付方式", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(confirm).peekNextStartedActivity());
		assertFalse(confirm.isFinishing());
	}

	@Test
	public void lateInTheDayBookedDeliveryTakesTomorrowsFirstWindow() throws Exception {
		server.setDeliveryWindows("22:00", "09:00/2", "11:00/2"); // none left today
		FragmentEmptyActivity confirm = checkOutFromCart();
		// Booked delivery is the default, so the label falls to the next day's first window, 09:00
		// - 11:00.
		assertEquals("明天 09:00 - 11:00", text(confirm, R.id.delivery_time));
	}

	/** The cart tab with the one line, checked out: the confirmation with the server's answer shown. */
	private static FragmentEmptyActivity checkOutFromCart() {
		// Static because it uses only CartJobsTest's static helpers and the server state left by
		// setUp.
		MainActivity main = CartJobsTest.openCart();
		main.findViewById(R.id.go_pay).performClick();
		FragmentEmptyActivity confirm = CartJobsTest.awaitStarted(main);
		assertEquals(OrderConfirmFragment.class.getName(), confirm.getIntent().getStringExtra("fagmentCls"));
		// The confirmation loads its order from the server, so callers' first assertions rely on
		// this wait.
		awaitConfirmation(confirm);
		return confirm;
	}

	/** Another order placed on the server, its confirmation opened as the cart opens it. */
	private FragmentEmptyActivity confirmNewOrder() throws Exception {
		// Posts an order for a new p10 line at the seeded address; cartLine runs while the string
		// is built, so the line exists before the order is sent.
		String orderId = TestSupport.postAs(cookie, "/sgw/order/add", "{\"address\":{\"addressId\":\"" + addressId
				+ "\"},\"shoppingCartList\":[{\"id\":\"" + cartLine() + "\",\"productId\":\"p10\",\"franchiserId\":\"f1\",\"count\":1}]}", "orderId");
		// Same extras as the cart's check out: the fragment class, a total of 16.8 and the order
		// id.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentEmptyActivity.class)
				.putExtra("fagmentCls", OrderConfirmFragment.class.getName()).putExtra("total", 16.8d).putExtra("orderId", orderId);
		FragmentEmptyActivity confirm = Robolectric.buildActivity(FragmentEmptyActivity.class, intent).setup().get();
		awaitConfirmation(confirm);
		return confirm;
	}

	private static void awaitConfirmation(FragmentEmptyActivity confirm) {
		// Loaded means the delivery rows are laid out and go_pay is clickable.
		TestSupport.await("confirmation", () -> list(confirm, R.id.delivery_type_list).getChildCount() > 0
				&& confirm.findViewById(R.id.go_pay).isClickable());
	}

	/** Taps a row of a choice list and waits for the confirmation's refresh. */
	private static void pick(FragmentEmptyActivity confirm, ListView list, int position) {
		// The position doubles as the item id; the row must be on screen for getChildAt to return
		// it.
		list.performItemClick(list.getChildAt(position), position, position);
		TestSupport.await("refresh", () -> confirm.findViewById(R.id.go_pay).isClickable());
	}

	private static ListView list(FragmentEmptyActivity confirm, int id) {
		return (ListView) confirm.findViewById(id);
	}

	private static String choice(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.choise_name)).getText().toString();
	}

	private static boolean checked(ListView list, int position) {
		return ((RadioButton) list.getChildAt(position).findViewById(R.id.choise_radio)).isChecked();
	}

	private static java.util.Date tomorrow() {
		// Adds one day to the current local time with Calendar, so the ends of months and years
		// roll over.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}
}
