/*
 * Drives the pull-to-refresh list and grid views and the swipe-menu list through synthetic touch
 * gestures inside a Robolectric activity. Each test builds a widget and attaches it with show,
 * which makes it the activity's 320 by 400 content and runs the main looper. It then calls drag,
 * which sends a DOWN, interpolated MOVEs and an UP, and idles a second so posted clicks and
 * scroll-back work finish. Assertions read listener counters kept in one-element arrays, which the
 * lambdas can change, together with the views' scroll offsets.
 */
package com.torravo.framework.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshGridView;
import com.torravo.framework.ui.widget.pull.PullToRefreshListView;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuItem;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PullAndSwipeTest {

	private Activity activity;

	@Before public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void pullDownPastThresholdRefreshesOnceUntilComplete() {
		PullToRefreshListView ptr = new PullToRefreshListView(activity);
		ptr.getRefreshableView().setAdapter(adapter("a", "b"));
		int[] calls = new int[1];
		// The cast gives the lambda the one-method OnRefreshListener type.
		ptr.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) v -> calls[0]++);
		show(ptr);

		drag(ptr, 100, 20, 100, 45);          // short pull: below the header height
		assertEquals(0, calls[0]);
		assertEquals(0, ptr.getScrollY());
		// From y 20 to 300 the MOVEs step 28 px at a time, 280 px in all, far past the header, so
		// the release starts a refresh.
		drag(ptr, 100, 20, 100, 300);
		assertEquals(1, calls[0]);
		assertTrue("header stays shown while refreshing", ptr.getScrollY() < 0);
		drag(ptr, 100, 20, 100, 300);         // ignored while refreshing
		assertEquals(1, calls[0]);

		ptr.onRefreshComplete();
		// Completing sets the scroll back to 0, closing the header, and re-arms the view so the
		// next long pull refreshes again.
		assertEquals(0, ptr.getScrollY());
		ptr.onRefreshComplete();              // no-op when idle
		drag(ptr, 100, 20, 100, 300);
		assertEquals(2, calls[0]);
	}

	@Test
	public void pullUpOnGridWithListener2LoadsMoreAndEmptyViewShows() {
		PullToRefreshGridView ptr = new PullToRefreshGridView(activity, null);
		List<String> data = new ArrayList<>();
		ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, data);
		TextView empty = new TextView(activity);
		empty.setId(4711);
		ptr.getRefreshableView().setEmptyView(empty);
		ptr.setAdapter(adapter);
		int[] down = new int[1], up = new int[1];
		ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override public void onPullDownToRefresh(PullToRefreshBase<GridView> v) { down[0]++; }
			@Override public void onPullUpToRefresh(PullToRefreshBase<GridView> v) { up[0]++; }
		});
		show(ptr);
		// The empty view was given to the inner grid, yet it is found by id from ptr, so the pull
		// view hosts it; with no data it shows.
		assertSame("empty view is inside the pull view", empty, ptr.findViewById(4711));
		assertEquals(View.VISIBLE, empty.getVisibility());

		data.add("a");
		adapter.notifyDataSetChanged();
		show(ptr);
		assertEquals(View.GONE, empty.getVisibility());
		// Dragging up from 300 to 20 with one item, the grid cannot scroll further, so the pull
		// goes to the footer and only the pull-up callback runs; scrollY turns positive while it
		// loads.
		drag(ptr, 100, 300, 100, 20);
		assertEquals(1, up[0]);
		assertEquals(0, down[0]);
		assertTrue(ptr.getScrollY() > 0);
		ptr.onRefreshComplete();
		// After completion a downward pull reaches the other callback of the same
		// OnRefreshListener2.
		drag(ptr, 100, 20, 100, 300);
		assertEquals(1, down[0]);
	}

	@Test
	public void swipeMenuClickReportsDataPositionBehindHeader() {
		SwipeMenuListView list = new SwipeMenuListView(activity);
		list.addHeaderView(new TextView(activity));
		list.setAdapter(adapter("a", "b", "c"));
		list.setMenuCreator(menu -> {
			SwipeMenuItem item = new SwipeMenuItem(activity);
			item.setBackground(android.R.color.holo_orange_dark);
			item.setWidth(90);
			item.setTitle("删除");
			item.setTitleSize(18);
			item.setTitleColor(Color.WHITE);
			menu.addMenuItem(item);
		});
		int[] menuClick = { -1, -1 }, rowClick = { -1 };
		list.setOnMenuItemClickListener((position, menu, index) -> { menuClick[0] = position; menuClick[1] = index; });
		list.setOnItemClickListener((parent, view, position, id) -> rowClick[0] = position);
		show(list);

		View row = list.getChildAt(2);        // header, "a", "b"
		float y = row.getTop() + row.getHeight() / 2f;
		drag(list, 300, y, 100, y);           // swipe left
		// The row scrolls left by exactly the 90 px menu width set in the creator.
		assertEquals(90, row.getScrollX());
		// With the 320 px width from show, x = 310 lies in the rightmost 90 px that the open menu
		// covers.
		drag(list, list.getWidth() - 10, y, list.getWidth() - 10, y);  // tap the menu item
		// Row "b" is list position 2 counting the header but is reported as 1, so the menu
		// callback gets the adapter position; index 0 is the single menu item, and the click
		// closes the row.
		assertEquals(1, menuClick[0]);
		assertEquals(0, menuClick[1]);
		assertEquals(0, row.getScrollX());

		drag(list, 50, y, 50, y);             // a tap on the row still reaches OnItemClickListener
		// The item listener instead gets position 2, which counts the header.
		assertEquals(2, rowClick[0]);
	}

	private ArrayAdapter<String> adapter(String... items) {
		return new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
	}

	private void show(View view) {
		if (view.getParent() == null) {
			// Only the first call sets the content view; a later call, as after the grid's data
			// change, just lays the attached view out again.
			activity.setContentView(view, new ViewGroup.LayoutParams(320, 400));
		}
		view.requestLayout();
		// Running the paused main looper performs the layout pass and posted work before anything
		// is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** DOWN, ten MOVEs and UP from (x0, y0) to (x1, y1); then lets posted clicks run. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, x0, y0);
		// When start and end coincide no MOVE is sent, so the gesture is a bare DOWN and UP, a
		// tap.
		for (int i = 1; i <= 10 && (x0 != x1 || y0 != y1); i++) {
			touch(v, t, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(v, t, MotionEvent.ACTION_UP, x1, y1);
		// One second of looper time lets posted click callbacks and scroll animations finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void touch(View v, long downTime, int action, float x, float y) {
		// Every event of a gesture shares its downTime, which ties them to one gesture; metaState
		// is 0.
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}
}
