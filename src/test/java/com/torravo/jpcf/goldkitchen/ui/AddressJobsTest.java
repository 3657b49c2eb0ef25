/*
 * Drives the address screens under Robolectric against the shared BackendServer: adding an address
 * from the cart prompt with its area taken from a location fix, picking the area from a paged
 * place search, and the Me page's address list with swipe delete. setUp resets the server past the
 * first-run guide, opens a server session for the test phone so addresses can be seeded directly,
 * and stores a login so that MainActivity logs in silently. Each test picks the reported location
 * through the "baidu.location" system property; tearDown clears it and drains in-flight calls. The
 * private helpers tap a row's swipe menu, simulate a pull-up drag and check the refusals of the
 * save button.
 */
package com.torravo.jpcf.goldkitchen.ui;

import static com.torravo.jpcf.goldkitchen.TestSupport.open;
import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static com.torravo.jpcf.goldkitchen.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.widget.pull.PullToRefreshListView;
import com.torravo.framework.ui.widget.pull.PullToRefreshSwipeMenuListView;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.TestSupport;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.ui.me.AddressFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Adding an address from a location fix or a place search, the address list with its swipe delete. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

	private BackendServer server;
	/**
	 * The session of a separate SMS login for the same phone, used to add and read addresses
	 * through the API outside the app.
	 */
	private String cookie;

	@Before
	public void setUp() throws Exception {
		// Also clears the cached session and cart, so the app starts on its tabs.
		server = TestSupport.serverPastTheGuide();
		cookie = TestSupport.userSession(server, CartJobsTest.TEL);
		TestSupport.storeLogin(server, CartJobsTest.TEL);
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
		// Cleared so that later tests do not receive this test's fix.
		System.clearProperty("baidu.location");
	}

	@Test
	public void newAddressFromTheCartPromptTakesTheAreaFromTheFixChecksTheFormAndBecomesTheOneUsed() {
		// Names the place that the location fix reports; the area field is filled from it.
		System.setProperty("baidu.location", "西湖文化广场");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.await("silent login", () -> RuntimeContext.isLogin);
		main.findViewById(R.id.tab_basket).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// With no address stored, opening the basket shows the "AddrDlg" prompt, and its positive
		// button opens the add screen.
		TestSupport.await("add prompt", () -> main.getSupportFragmentManager().findFragmentByTag("AddrDlg") != null);
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AddrDlg")).getDialog().findViewById(R.id.positiveButton).performClick();
		FragmentEmptyActivity add = CartJobsTest.awaitStarted(main);
		TestSupport.await("area from the fix", () -> "浙江省杭州市下城区中山北路".equals(text(add, R.id.receiver_area)));
		// The phone field starts out filled with the logged-in phone.
		assertEquals(CartJobsTest.TEL, text(add, R.id.receiver_phone));

		// Each save with a field missing is refused with its own toast and the screen stays open,
		// in this order: receiver, then the cleared phone, then the detailed address.
		save(add, "请输入收件人姓名");
		type(add, R.id.receiver, "赵文");
		type(add, R.id.receiver_phone, "");
		save(add, "请输入收件人联系电话");
		type(add, R.id.receiver_phone, "13700000001");
		save(add, "请输入收件人详细地址");
		type(add, R.id.receiver_address, "3幢201");
		add.findViewById(R.id.btn_save_and_use).performClick();
		TestSupport.await("saved", add::isFinishing);
		Address used = RuntimeContext.getUserAddress();
		assertEquals("赵文", used.getReceiver());
		assertEquals("13700000001", used.getMobilePhone());
		// The full address is the area followed by the typed detail: the area from the fix plus
		// "3幢201".
		assertEquals("浙江省杭州市下城区中山北路3幢201", used.getAddress());
		assertEquals("120.168", used.getLongitude());
		// The longitude comes from the fix, and this address is the default ("1").
		assertEquals("1", used.getDefaultAddress());
	}

	@Test
	public void placeSearchPagesOnAndThePickedPlaceGivesTheAreaAndCoordinates() {
		System.setProperty("baidu.location", "武林广场");
		Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.await("silent login", () -> RuntimeContext.isLogin);
		// Opens the add screen directly, with no arguments.
		FragmentEmptyActivity add = open(AddressAddFragment.class, new Bundle());
		TestSupport.await("area from the fix", () -> text(add, R.id.receiver_area).length() > 0);
		add.findViewById(R.id.receiver_area).performClick();
		ShadowLooper.idleMainLooper();
		// The place search is a dialog fragment tagged "searchDlg" in the add fragment's child
		// fragment manager.
		DialogFragment search = (DialogFragment) add.getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentByTag("searchDlg");
		((EditText) search.getDialog().findViewById(R.id.search_text)).setText("杭州");
		PullToRefreshListView pull = (PullToRefreshListView) search.getDialog().findViewById(R.id.search_result);
		ListView results = pull.getRefreshableView();
		// Typing the query loads a first page of 10 results.
		TestSupport.await("first page", () -> results.getCount() == 10);
		// Selecting the last row and then dragging up past the footer loads the next page, so the
		// count becomes 10 + 2 = 12.
		results.setSelection(9);
		ShadowLooper.idleMainLooper();
		pullUp(pull);
		TestSupport.await("next page", () -> results.getCount() == 12);
		// a place of the second page
		assertEquals("钱江新城市民中心", ((PoiInfo) results.getItemAtPosition(11)).name);
		// Picking row 11 fills the area from that place's address and name.
		results.performItemClick(null, 11, 11);
		assertEquals("浙江省杭州市江干区市民街钱江新城市民中心", text(add, R.id.receiver_area));

		type(add, R.id.receiver, "钱东");
		type(add, R.id.receiver_address, "候车厅");
		add.findViewById(R.id.btn_save_and_use).performClick();
		TestSupport.await("saved", add::isFinishing);
		// The saved coordinates come from the picked place, not from the fix.
		assertEquals("120.21", RuntimeContext.getUserAddress().getLongitude());
		assertEquals("30.244", RuntimeContext.getUserAddress().getLatitude());
	}

	@Test
	public void meRowOpensTheAddressListWhichRefusesToDeleteTheDefaultDeletesAnotherAndAdds() throws Exception {
		// Seeds two addresses through the API; in the list, row 1 turns out to be the default and
		// row 0 the other one.
		CartJobsTest.addAddress(cookie, "李东", "120.2188", "30.2950", "浙江省杭州市江干区", "天城路1号");
		CartJobsTest.addAddress(cookie, "王武", "120.1695", "30.2763", "浙江省杭州市下城区", "武林广场1号");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Also waits for the silent login to load an address, so the list has data to show.
		TestSupport.await("silent login", () -> RuntimeContext.isLogin && RuntimeContext.isExistsUserAddress());
		main.findViewById(R.id.tab_me).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.my_address).performClick();
		FragmentEmptyActivity screen = CartJobsTest.awaitStarted(main);
		assertEquals(AddressFragment.class.getName(), screen.getIntent().getStringExtra("fagmentCls"));
		ListView list = ((PullToRefreshSwipeMenuListView) screen.findViewById(R.id.address_list)).getRefreshableView();
		TestSupport.await("two addresses", () -> list.getChildCount() == 2);

		// Deleting the default row is refused with a toast, and the row stays.
		swipeDelete(list, 1);
		assertEquals("默认地址不允许删除", ShadowToast.getTextOfLatestToast());
		swipeDelete(list, 0);
		// The assertion inside the wait fails at once if the adapter's count and the list's count
		// ever differ, meaning the list was not told of a change.
		TestSupport.await("deleted", () -> {
			assertEquals("the list is told of each change of its rows", list.getAdapter().getCount(), list.getCount());
			return list.getCount() == 1;
		});
		assertEquals("王武", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		// On the server, only the remaining address is left, and it is the default.
		assertEquals("1", TestSupport.getAs(cookie, "/sgw/Users/Addresses", "defaultAddress"));
		// The right title button opens the add screen.
		screen.findViewById(R.id.btn_right).performClick();
		assertEquals(AddressAddFragment.class.getName(), shadowOf(screen).getNextStartedActivity().getStringExtra("fagmentCls"));
	}

	/** Taps the row's swiped-out menu item "删除". */
	private static void swipeDelete(ListView list, int position) {
		((ViewGroup) ((ViewGroup) list.getChildAt(position)).getChildAt(1)).getChildAt(0).performClick();
	}

	/** Drags the list up from its end, past the footer, and lets go. */
	private static void pullUp(View view) {
		long t = SystemClock.uptimeMillis();
		// The drag starts at the horizontal middle, 10 px above the bottom edge.
		float x = view.getWidth() / 2f, y = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 40 px each, 10 ms apart, carry the finger 400 px up; the up event ends
		// there at 120 ms.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	/**
	 * Passes only while the form is incomplete: the tap must give the expected refusal toast and
	 * leave the screen open.
	 */
	private static void save(FragmentEmptyActivity add, String refusal) {
		add.findViewById(R.id.btn_save_and_use).performClick();
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing());
	}
}
