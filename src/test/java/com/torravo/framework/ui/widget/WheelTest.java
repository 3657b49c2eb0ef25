/*
 * Checks the wheel widgets, the date, time and time-range pickers built from them, and ViewFlow
 * paging in Robolectric. setUp moves the default time zone so local time is around noon, since the
 * pickers derive today's choices from the clock, and tearDown restores it; the late-evening test
 * overrides the zone per case. Gestures go through drag, which sends timestamped DOWN, MOVE and UP
 * events that end with a still hold so no fling follows, while idle advances the main looper's
 * clock. Pickers are driven by setting wheel items and read back through getDateStr or getData.
 */
package com.torravo.framework.ui.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.torravo.framework.R;
import com.torravo.framework.ui.dialog.TimeRangeDialog;
import com.torravo.framework.ui.widget.viewflow.*;
import com.torravo.framework.ui.widget.wheel.*;

import java.time.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WheelTest {
	private Activity activity;
	private TimeZone savedZone;

	@Before
	public void setUp() {
		// Local time ~12:xx: the pickers build "today" from the clock.
		savedZone = TimeZone.getDefault();
		int utcHour = Instant.now().atZone(ZoneOffset.UTC).getHour();
		// Offset = ((12 - utcHour + 36) % 24 - 12) hours, within -12..+11. Example: utcHour 3
		// gives 45 % 24 = 21, minus 12 = +9 h, so local 12:xx; utcHour 20 gives 28 % 24 - 12 = -8
		// h, again 12:xx.
		TimeZone.setDefault(new SimpleTimeZone(((12 - utcHour + 36) % 24 - 12) * 3600000, "Noon"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() { TimeZone.setDefault(savedZone); }

	/**
	 * Advances the paused main looper's clock, running timers and animations due in that span.
	 */
	private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	/** Drags in 10 steps, holds still, releases (no fling), lets animations finish. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// MOVE times advance 10 ms per step from the shared down time t, so the widget can
			// compute speeds.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		// The final MOVE comes 800 ms after the last step at the same point, leaving no recent
		// speed for the release.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x1, y1, 0));
		idle(1000);
	}

	@Test
	public void wheelDragAndSetCurrentItemNotify_setViewAdapterDoesNot() {
		WheelView wheel = new WheelView(activity, null);
		List<String> events = new ArrayList<>();
		// Each change is logged as old>new, so the list shows every step and its order.
		wheel.addChangingListener((w, o, n) -> events.add(o + ">" + n));
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(activity, new String[] { "a", "b", "c", "d", "e" });
		adapter.setItemResource(R.layout.wheel_text_item);
		adapter.setItemTextResource(R.id.text);
		wheel.setViewAdapter(adapter);
		wheel.setCurrentItem(1);
		wheel.setCurrentItem(99); // ignored
		wheel.setCurrentItem(-1); // ignored
		// The wheel starts at item 0; only the move to 1 was reported, since 99 and -1 lie outside
		// the five items 0..4.
		assertEquals(Arrays.asList("0>1"), events);
		// getItem inflates wheel_text_item and writes the item's text into its R.id.text view.
		assertEquals("c", ((TextView) adapter.getItem(2, null, null).findViewById(R.id.text)).getText().toString());

		// A raw 0 height spec is UNSPECIFIED, so the wheel chooses its own height for the fixed
		// 200 px width.
		wheel.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0);
		// The test treats a fifth of that height as one row.
		int h = wheel.getMeasuredHeight(), item = h / 5;
		assertTrue(item > 0);
		wheel.layout(0, 0, 200, h);
		// Moving up two rows from the centre turns the wheel from item 1 to 3, and the listener
		// fires once per item passed.
		drag(wheel, 100, h / 2, 100, h / 2 - 2 * item); // two items up
		assertEquals(3, wheel.getCurrentItem());
		assertEquals(Arrays.asList("0>1", "1>2", "2>3"), events);

		events.clear();
		// Swapping the adapter keeps the current index and notifies nothing.
		wheel.setViewAdapter(new ArrayWheelAdapter<>(activity, new String[] { "v", "w", "x", "y", "z" }));
		assertTrue(events.isEmpty());
		assertEquals(3, wheel.getCurrentItem());
		// Twenty rows down from the top is far past item 0, so the wheel is held at the first
		// item.
		drag(wheel, 100, 0, 100, 20 * item); // far down: stops at the first item
		assertEquals(0, wheel.getCurrentItem());
	}

	@Test
	public void datePickWheelGivesPickedDate() {
		DatePickWheel picker = new DatePickWheel(activity);
		((WheelView) picker.findViewById(R.id.year)).setCurrentItem(11); // next year
		((WheelView) picker.findViewById(R.id.month)).setCurrentItem(1); // February
		((WheelView) picker.findViewById(R.id.day)).setCurrentItem(9); // 10th
		((WheelView) picker.findViewById(R.id.time)).setCurrentItem(37); // 09:15
		// The expected year is the current clock's year plus one.
		int year = Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR) + 1;
		assertEquals(year + "-02-10 09:15:00", picker.getDateStr());
		// this month's last day, past February's: February's last day, not one in March
		for (int i = 27; i < 31; i++) ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(i);
		// Expected day = min(days in the current month, days in that February); example: in a
		// 31-day month before a non-leap February, min(31, 28) = 28.
		int last = Math.min(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), YearMonth.of(year, 2).lengthOfMonth());
		assertEquals(year + "-02-" + last + " 09:15:00", picker.getDateStr());
	}

	@Test
	public void timePickWheelGivesPickedDayAndHour() {
		TimePickWheel picker = new TimePickWheel(activity);
		picker.changeTime("明天", "10:00");
		// For the "明天" day and a 10:00 start, the second field is a one-hour slot.
		assertArrayEquals(new String[] { "明天", "10:00 - 11:00" }, picker.getData());
		WheelView time = (WheelView) picker.findViewById(R.id.time_wheel);
		// Moving the time wheel one item on shifts the slot by an hour.
		time.setCurrentItem(time.getCurrentItem() + 1);
		assertArrayEquals(new String[] { "明天", "11:00 - 12:00" }, picker.getData());
	}

	/**
	 * NATIVE graphics lets wheel.draw paint real pixels for darkPixels to count.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void timeRangeDialogShowsAndGivesPickedRange() {
		// late in the evening today has only its last window, which ends at midnight
		final String[][][] rules = { { { "23:00", "1" } }, { { "08:00", "2" }, { "09:30", "3" } } };
		// The subclass swaps changeTime for fixed rules and a preset day, begin and end, so the
		// result does not follow the live schedule.
		TimeRangeDialog dialog = new TimeRangeDialog(activity) {
			@Override public void changeTime() { doChangeTime(rules, "明天", "09:30", "11:30"); }
		};
		dialog.show();
		// A short idle lets the dialog lay out, so its wheels have sizes to draw into.
		idle(100);
		for (int wheel : new int[] { R.id.date_wheel, R.id.time_begin_wheel, R.id.time_end_wheel }) {
			// Each of the three wheels must paint over 20 dark pixels, showing its item text was
			// drawn.
			assertTrue("text in wheel " + wheel, darkPixels(dialog.findViewById(wheel)) > 20);
		}
		assertArrayEquals(new String[] { "明天", "09:30", "11:30" }, dialog.getData());
		((WheelView) dialog.findViewById(R.id.time_end_wheel)).setCurrentItem(2);
		// The end wheel's item 2 is 12:30, one hour past the preset end.
		assertArrayEquals(new String[] { "明天", "09:30", "12:30" }, dialog.getData());
		((WheelView) dialog.findViewById(R.id.date_wheel)).setCurrentItem(0);
		assertArrayEquals(new String[] { "今天", "23:00", "00:00" }, dialog.getData());
	}

	/** Pixels of the dark item text (the lines and fades are light) that the wheel draws as it is shown. */
	private static int darkPixels(View wheel) {
		// The wheel must already be laid out; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888);
		wheel.draw(new Canvas(bitmap));
		int dark = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int pixel = bitmap.getPixel(x, y);
				// A pixel counts when mostly opaque with red below half; only the red channel is
				// tested.
				if (Color.alpha(pixel) > 128 && Color.red(pixel) < 128) dark++;
			}
		}
		return dark;
	}

	@Test
	public void timeRangeDefaultsLateInTheEveningPickTodaysLastSlotOrTomorrow() {
		for (int[] hhmm : new int[][] { { 22, 40 }, { 23, 40 } }) {
			int utcMinutes = Instant.now().atZone(ZoneOffset.UTC).getHour() * 60 + Instant.now().atZone(ZoneOffset.UTC).getMinute();
			// Offset = target local minutes minus current UTC minutes; example: UTC 10:05 (605)
			// and target 22:40 (1360) give +755 min, so local time reads 22:40.
			TimeZone.setDefault(new SimpleTimeZone((hhmm[0] * 60 + hhmm[1] - utcMinutes) * 60000, "Late"));
			// A new picker reads the clock as it is built, so it sees the zone just set.
			String[] data = new TimePickWheel2(activity).getData();
			// At 22:40 today's next slot, 23:15, is still open; at 23:40 the default rolls over to
			// tomorrow at 00:00.
			assertEquals(hhmm[0] == 22 ? "今天" : "明天", data[0]);
			assertEquals(hhmm[0] == 22 ? "23:15" : "00:00", data[1]);
		}
	}

	@Test
	public void viewFlowAutoFlowWrapsDragPagesAndChildClicksWork() {
		final int[] clicks = { 0 };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 0, Arrays.asList("p0", "p1", "p2")) {
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				// Reused views are kept, but each call attaches a listener that counts into
				// clicks.
				TextView v = convertView != null ? (TextView) convertView : new TextView(activity);
				v.setText(getItem(position));
				v.setOnClickListener(x -> clicks[0]++);
				return v;
			}
		};
		ViewFlow flow = new ViewFlow(activity, null);
		flow.setAdapter(adapter);
		final List<Integer> scrolled = new ArrayList<>();
		final ViewFlow[] bound = { null };
		flow.setFlowIndicator(new FlowIndicator() {
			public void setViewFlow(ViewFlow view) { bound[0] = view; }
			public void onScrolled(int h, int v, int oldh, int oldv) { scrolled.add(h); }
			public void onSwitched(View view, int position) { }
		});
		// setFlowIndicator hands the flow to the indicator at once.
		assertSame(flow, bound[0]);
		// A 300 by 100 px content view makes one page 300 px wide.
		activity.setContentView(flow, new ViewGroup.LayoutParams(300, 100));
		idle(100);
		flow.setSelection(0);

		flow.startAutoFlowTimer();
		flow.startAutoFlowTimer(); // a second start must not add a second timer
		// After 4 s the first automatic step has run, scrolling one 300 px page to item 1.
		idle(4000);
		assertEquals(1, flow.getSelectedItemPosition());
		assertTrue(scrolled.contains(300));
		idle(3000);
		// Each later step comes after 3 s more.
		assertEquals(2, flow.getSelectedItemPosition());
		idle(3000);
		assertEquals(0, flow.getSelectedItemPosition()); // wrapped
		flow.stopAutoFlowTimer();
		// Once stopped, ten seconds pass with no change.
		idle(10000);
		assertEquals(0, flow.getSelectedItemPosition());

		// A 200 px leftward drag pages forward one item and is not counted as a click.
		drag(flow, 250, 50, 50, 50);
		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals(0, clicks[0]);
		// This drag still sends its ten MOVEs, all at the start point, and the gesture still
		// counts as a click.
		drag(flow, 150, 50, 150, 50); // a tap
		assertEquals(1, clicks[0]);
	}
}
