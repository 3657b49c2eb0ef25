/*
 * Drives the cart tab of MainActivity against a local backend that setUp seeds with two addresses
 * and two cart lines from different shops, then reads the views and RuntimeContext to check what
 * the screen shows and sends. setUp finishes all server-side seeding before storeLogin, so the
 * silent login in openCart finds the addresses and lines already there. The static helpers
 * openCart, list, rows, row, box and awaitStarted are shared with CheckoutJobsTest, which also
 * reuses TEL and addAddress. Loads are asynchronous, so each test waits with TestSupport.await
 * instead of assuming a view is filled at once.
 */
package com.torravo.jpcf.goldkitchen.ui;

import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.pull.PullToRefreshSwipeMenuListView;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.ui.order.OrderConfirmFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** The cart tab: lines in and out of range, counts, selection, swipe delete, the address header, check out. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {

	/**
	 * Phone number of the seeded user; CheckoutJobsTest signs in with it too.
	 */
	static final String TEL = "13900000019";
	static final String OIL = "金龙鱼 花生油";       // p1/f1 from shop 0007 (武林)
	static final String RAPESEED = "鲁花 压榨菜籽油"; // p2/f2 from shop 0012 (东站)

	private BackendServer server;
	private String cookie;
	private String oilLine;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.serverPastTheGuide();
		cookie = TestSupport.userSession(server, TEL);
		// the last address added is the default: 武林 (near shop 0007)
		addAddress(cookie, "李东", "120.2188", "30.2950", "浙江省杭州市江干区", "天城路1号");
		addAddress(cookie, "王武", "120.1695", "30.2763", "浙江省杭州市下城区", "武林广场1号");
		// Keeps the oil line's server id so the first test can check that the line leaves
		// RuntimeContext's cart map.
		oilLine = TestSupport.postAs(cookie, "/sgw/shoppingCart/add",
				"{\"productId\":\"p1\",\"franchiserId\":\"f1\",\"promotionId\":\"0\",\"count\":\"2\"}", "id");
		TestSupport.postAs(cookie, "/sgw/shoppingCart/add",
				"{\"productId\":\"p2\",\"franchiserId\":\"f2\",\"promotionId\":\"0\",\"count\":\"1\"}", "id");
		// Stored last, after the cart and addresses exist, so the app's first cart load already
		// sees them.
		TestSupport.storeLogin(server, TEL);
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
	}

	static String addAddress(String cookie, String receiver, String lon, String lat, String part1, String part2) throws Exception {
		// Posts one address for the session with defaultAddress "0" and answers the server's
		// addressId; the values are spliced into the JSON unescaped, so they must not contain
		// quotes.
		return TestSupport.postAs(cookie, "/sgw/Users/Addresses", "{\"location\":{\"longitude\":\"" + lon + "\",\"latitude\":\"" + lat
				+ "\"},\"defaultAddress\":\"0\",\"receiver\":\"" + receiver + "\",\"mobilePhone\":\"" + TEL + "\",\"adressPart1\":\""
				+ part1 + "\",\"adressPart2\":\"" + part2 + "\"}", "addressId");
	}

	@Test
	public void cartShowsLinesByRangeChangesCountsAndChecksOutToTheConfirmation() throws Exception {
		MainActivity main = openCart();
		ListView list = list(main);
		assertEquals("王武", text(main, R.id.order_receiver));
		// Both rows must be on screen, because row only searches visible children.
		View oil = row(list, OIL), rapeseed = row(list, RAPESEED);
		// Only the oil line is checked: its shop is near the default 武林 address and the rapeseed's
		// shop is not.
		assertTrue(box(oil).isChecked());
		assertFalse(box(rapeseed).isChecked());
		// ¥178.00 is the oil line alone, 2 × ¥89.00; the unchecked rapeseed line adds nothing.
		assertEquals("\uffe5178.00", text(main, R.id.order_amount_total));

		// One tap raises the count from 2 to 3, so the total becomes 3 × ¥89.00 = ¥267.00.
		oil.findViewById(R.id.add).performClick();
		assertEquals("3", ((TextView) oil.findViewById(R.id.number)).getText().toString());
		assertEquals("\uffe5267.00", text(main, R.id.order_amount_total));
		// Ticking an out-of-range line is refused: the box stays clear and a toast explains why.
		box(rapeseed).performClick();
		assertFalse(box(rapeseed).isChecked());
		assertEquals("该商品不在配送范围内", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.go_pay).performClick();
		// Check out opens a FragmentEmptyActivity whose extras carry the fragment class, a new
		// order id and the total.
		FragmentEmptyActivity confirm = awaitStarted(main);
		assertEquals(OrderConfirmFragment.class.getName(), confirm.getIntent().getStringExtra("fagmentCls"));
		assertTrue(confirm.getIntent().getStringExtra("orderId").length() > 0);
		assertEquals(267.0, confirm.getIntent().getDoubleExtra("total", 0), 0.001);
		// the ordered line left the server's cart and the local counts
		assertNull(RuntimeContext.getShoppingCartGoods().get(oilLine));
		// Only the rapeseed line, which was not ordered, is left.
		assertEquals(1, RuntimeContext.getShoppingCartGoods().size());
	}

	@Test
	public void headerSwitchesTheAddressSwipeDeletesALineAndNothingSelectedIsRefused() throws Exception {
		MainActivity main = openCart();
		ListView list = list(main);
		// the address header opens the dialog: the default is ticked; a pick moves the range and the server's default
		list.getChildAt(0).performClick();
		// Commits the dialog fragment so it can be found under its tag "adf".
		main.getSupportFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("adf");
		ListView addresses = (ListView) dialog.getDialog().findViewById(R.id.address_list);
		// The address rows load after the dialog shows, hence the wait.
		TestSupport.await("address rows", () -> addresses.getChildCount() == 2);
		// Row 0 is 李东 and row 1 is 王武, the current default.
		assertFalse(((CheckBox) addresses.getChildAt(0).findViewById(R.id.btn_checked)).isChecked());
		assertTrue(((CheckBox) addresses.getChildAt(1).findViewById(R.id.btn_checked)).isChecked());
		addresses.performItemClick(addresses.getChildAt(0), 0, 0);
		assertEquals("李东", text(main, R.id.order_receiver));
		// After the switch, the rapeseed line is in range and checked, and the oil line is out of
		// range and clear.
		TestSupport.await("东站 lines in range", () -> box(row(list, RAPESEED)).isChecked() && !box(row(list, OIL)).isChecked());
		// The new default comes back asynchronously: index 0 (李东) turns "1" and index 1 (王武) turns
		// "0".
		TestSupport.await("new default", () -> "1".equals(RuntimeContext.userAddressList.get(0).getDefaultAddress()));
		assertEquals("0", RuntimeContext.userAddressList.get(1).getDefaultAddress());

		// swipe delete: the line leaves the server, the list, the local counts and the badge number
		View menu = ((ViewGroup) row(list, OIL)).getChildAt(1);
		((ViewGroup) menu).getChildAt(0).performClick();
		// The row's child 1 is its swipe menu and that menu's child 0 is the delete item; the
		// deletion is asynchronous and leaves one goods row.
		TestSupport.await("line deleted", () -> rows(list).size() == 1);
		assertNull(RuntimeContext.getShoppingCartGoods().get(oilLine));
		// The count drops from 2 lines to 1.
		assertEquals(1, (int) RuntimeContext.getShoppingCartGoodsNum());
		// ¥119.00 is the one remaining rapeseed line, which is now checked.
		assertEquals("\uffe5119.00", text(main, R.id.order_amount_total));

		// nothing selected: no order
		main.findViewById(R.id.order_amount_checkbox).performClick();
		// The select-all box was just cleared, so nothing is checked and the tap only toasts.
		main.findViewById(R.id.go_pay).performClick();
		assertEquals("请选择要结算的商品", ShadowToast.getTextOfLatestToast());
		// No screen was started.
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	static MainActivity openCart() {
		// setup() takes the activity through create, start and resume.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cart tab is opened only after the silent login and the address load are done, so its
		// first load uses the default address.
		TestSupport.await("silent login", () -> RuntimeContext.isLogin && RuntimeContext.isExistsUserAddress());
		main.findViewById(R.id.tab_basket).performClick();
		// Commits the tab's fragment so the cart list exists before list() looks it up.
		main.getSupportFragmentManager().executePendingTransactions();
		ListView list = list(main);
		// Waits until at least one goods row is laid out.
		TestSupport.await("cart lines", () -> rows(list).size() > 0);
		return main;
	}

	static ListView list(MainActivity main) {
		// The pull-to-refresh widget wraps the inner ListView, which holds the header and the
		// goods rows.
		return ((PullToRefreshSwipeMenuListView) main.findViewById(R.id.shoppingcart_goods_list)).getRefreshableView();
	}

	/** The visible cart rows (the address header left out). */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// The address header has no goods_name view; that is how it is told apart from goods
			// rows.
			if (list.getChildAt(i).findViewById(R.id.goods_name) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/**
	 * Searches visible rows only; a name that is not on screen throws an AssertionError, which
	 * fails the test.
	 */
	static View row(ListView list, String name) {
		for (View row : rows(list)) {
			if (name.equals(((TextView) row.findViewById(R.id.goods_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static CheckBox box(View row) {
		return (CheckBox) row.findViewById(R.id.goods_checkbox);
	}

	static FragmentEmptyActivity awaitStarted(Activity from) {
		// The wait ends as soon as any activity has been started from `from`; the returned screen
		// then comes from TestSupport.startNext.
		TestSupport.await("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		return TestSupport.startNext(from, FragmentEmptyActivity.class);
	}
}
