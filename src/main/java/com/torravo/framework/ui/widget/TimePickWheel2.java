/*
 * A picker with three wheels: a date, a start time, and an end time. timeRules holds, per date,
 * rows of a start label and a limit in hours. The start wheel lists the chosen date's labels, and
 * the end wheel lists up to that limit of whole-hour steps after the chosen start. Each listener
 * rebuilds what lies downstream in the order date, start, end, and the index fields that getData
 * reads are kept in step. Default rules come from the current clock, rounded forward, for today
 * and for every whole hour of tomorrow.
 */
package com.torravo.framework.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.torravo.framework.R;
import com.torravo.framework.ui.widget.wheel.ArrayWheelAdapter;
import com.torravo.framework.ui.widget.wheel.OnWheelChangedListener;
import com.torravo.framework.ui.widget.wheel.WheelView;
import com.torravo.framework.utils.DateFormatUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 
 * TODO 选择日期和时间段控件
 * 
 */
@SuppressLint("NewApi")
public class TimePickWheel2 extends LinearLayout {

	/**
	 * The context is kept because the listeners rebuild adapters long after construction.
	 */
	private Context context;

	private WheelView dateWheel;
	private WheelView timeBeginWheel;
	private WheelView timeEndWheel;

	private ArrayWheelAdapter<String> dateAdapter;
	private ArrayWheelAdapter<String> timeBeginAdapter;
	private ArrayWheelAdapter<String> timeEndAdapter;

	private String[] dateData = { "今天", "明天" };

	private int dateItem = 0;
	private int timeBeginItem = 0;
	private int timeEndItem = 0;

	/*
	 * 1.第一重数组为日期 今明
	 * 2.第二重数组为每个时间段的日期、可预定时长
	 * 3.第三重数组，是各个时间段，第一个为关键 第二个为可预定时长限制
	 */
	private String[][][] timeRules = new String[0][][];

	/**
	 * These lists back the start and end wheels: they are cleared and refilled in place, then
	 * copied into new arrays for each adapter.
	 */
	private List<String> timeBeginItems = new ArrayList<String>();
	private List<String> timeEndItems = new ArrayList<String>();

	public TimePickWheel2(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TimePickWheel2(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_pick_wheel2, this);

		dateWheel = (WheelView) findViewById(R.id.date_wheel);
		timeBeginWheel = (WheelView) findViewById(R.id.time_begin_wheel);
		timeEndWheel = (WheelView) findViewById(R.id.time_end_wheel);

		// Default rules must exist before the item lists are built, since those index
		// timeRules[dateItem]. Late in the evening, when today has no slot left, tomorrow.
		initTimeRules(null);
		dateItem = timeRules[0].length > 0 ? 0 : 1;
		// defaultBeginItem reads dateItem and timeRules, so this must come after both are set.
		timeBeginItem = defaultBeginItem();
		timeEndItem = 0;

		dateAdapter = new ArrayWheelAdapter<String>(context, dateData);
		dateAdapter.setItemResource(R.layout.wheel_text_item);
		dateAdapter.setItemTextResource(R.id.text);
		dateWheel.setViewAdapter(dateAdapter);
		dateWheel.setCurrentItem(dateItem);

		// Start items must be built before end items, because initTimeEndItems indexes
		// timeRules[dateItem] with the start index.
		initTimeBeginItems(dateItem);
		initTimeBeginWheel(timeBeginItem);

		initTimeEndItems(timeBeginItem);
		initTimeEndWheel(timeEndItem);

		dateWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				dateItem = newValue;
				// Switching days preselects the day's default slot and resets the end choice.
				timeBeginItem = defaultBeginItem();
				timeEndItem = 0;

				initTimeBeginItems(dateItem);
				initTimeBeginWheel(timeBeginItem);
				// the start wheel reports no change when its index stays the same
				initTimeEndItems(timeBeginItem);
				initTimeEndWheel(timeEndItem);
			}
		});

		timeBeginWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A new start invalidates the old end list, so the end wheel is rebuilt and reset
				// to its first entry.
				timeBeginItem = newValue;

				initTimeEndItems(timeBeginItem);
				initTimeEndWheel(0);
			}
		});

		timeEndWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				timeEndItem = newValue;
			}
		});

	}

	/** Today's second slot (its only one late in the evening), or another day's first. */
	private int defaultBeginItem() {
		// At 22:50, for example, the rounding in initTimeRules gives a single row, "23:30", so
		// this returns 0.
		return dateItem == 0 && timeRules[0].length > 1 ? 1 : 0;
	}

	/**
	 * TODO 初始化结束时间轮子
	 * 
	 * @param timeEndIndex
	 */
	private void initTimeEndWheel(int timeEndIndex) {
		timeEndAdapter = new ArrayWheelAdapter<String>(context, timeEndItems.toArray(new String[timeEndItems.size()]));
		timeEndAdapter.setItemResource(R.layout.wheel_text_item);
		timeEndAdapter.setItemTextResource(R.id.text);
		timeEndWheel.setViewAdapter(timeEndAdapter);
		timeEndWheel.setCurrentItem(timeEndIndex);
	}

	/**
	 * TODO 初始化开始时间轮子
	 * 
	 * @param timeBeginIndex
	 */
	private void initTimeBeginWheel(int timeBeginIndex) {
		timeBeginAdapter = new ArrayWheelAdapter<String>(context, timeBeginItems.toArray(new String[timeBeginItems
				.size()]));
		timeBeginAdapter.setItemResource(R.layout.wheel_text_item);
		timeBeginAdapter.setItemTextResource(R.id.text);
		timeBeginWheel.setViewAdapter(timeBeginAdapter);
		timeBeginWheel.setCurrentItem(timeBeginIndex);
	}

	/**
	 * 
	 * TODO 初始化开始时间数组 09:00 09:30
	 * 
	 * @param dateItemsIndex
	 */
	private void initTimeBeginItems(int dateItemsIndex) {
		timeBeginItems.clear();

		for (int i = 0; i < timeRules[dateItemsIndex].length; i++) {
			String time = timeRules[dateItemsIndex][i][0];
			timeBeginItems.add(time);
		}
	}

	/**
	 * 
	 * TODO 初始化结束时间的数组(仍然是 0 9:00 1 10:00这样) 09:30 10:30 11:30
	 * 
	 * @param timeBeginIndex 1
	 */
	private void initTimeEndItems(int timeBeginIndex) {
		timeEndItems.clear();

		// The hour is parsed from the start label, e.g. "09:30" gives hm ["09","30"] and hour 9;
		// the minutes are carried over unchanged.
		String[] hm = timeRules[dateItem][timeBeginIndex][0].split(":");
		int hour = 0;
		if (hm[0].startsWith("0")) {
			hour = Integer.parseInt(hm[0].substring(1));
		} else {
			hour = Integer.parseInt(hm[0]);
		}

		// The second field of the rule is the number of hourly end options; the default rules use
		// "1".
		int limit = Integer.parseInt(timeRules[dateItem][timeBeginIndex][1]);
		// Start "09:30" with limit 1 gives j=1 and hourNext 10, so "10:30"; start "23:30" reaches
		// 24, adds "00:00" and stops.
		for (int j = 1; j <= limit; j++) {
			int hourNext = hour + j;
			if (hourNext >= 10) {
				if (hourNext == 24) {
					timeEndItems.add("00:00");
					break;
				} else {
					timeEndItems.add(hourNext + ":" + hm[1]);
				}
			} else {
				// Hours below 10 get a leading zero, so 8 becomes "08:30".
				timeEndItems.add("0" + hourNext + ":" + hm[1]);
			}
		}
	}

	/**
	 * A null argument builds the default rules; any other array is used as given.
	 */
	private void initTimeRules(String[][][] rules) {
		timeRules = rules;

		if (timeRules == null) {
			timeRules = new String[2][][];

			Calendar cal = Calendar.getInstance();
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			// This moves the first slot 31 to 45 minutes ahead: 14:10 becomes 14:45, 14:20 becomes
			// 15:00, 14:40 becomes 15:15, and 14:50 becomes 15:30.
			if (minute < 15) {
				minute = 45;
			} else if (minute >= 15 && minute < 30) {
				minute = 0;
				hour++;
			} else if (minute >= 30 && minute < 45) {
				minute = 15;
				hour++;
			} else {
				minute = 30;
				hour++;
			}

			// Today gets one row per remaining hour, all with the same minute; from 23:15 on, hour
			// reaches 24 and the row is empty.
			timeRules[0] = new String[24 - hour][2];
			for (int i = hour; i < 24; i++) {
				timeRules[0][i - hour][0] = DateFormatUtil.getFillValue(i) + ":" + DateFormatUtil.getFillValue(minute);
				timeRules[0][i - hour][1] = "1";
			}

			/**
			 * 初始化明天
			 */
			timeRules[1] = new String[24][2];
			for (int i = 0; i < 24; i++) {
				// Tomorrow is fixed at 24 rows, "00:00" through "23:00", each with a one-hour
				// limit.
				timeRules[1][i][0] = i < 10 ? "0" + i + ":00" : i + ":00";
				timeRules[1][i][1] = "1";
			}
		}
	}

	/**
	 * 
	 * TODO 转换时间，根据输入的时间调整轮子 今天 17:00 17:30
	 * 
	 * @param date
	 *            明天 17:00 18:30
	 * @param timeBegin
	 * @param timeEnd
	 */
	public void changeTime(String date, String timeBegin, String timeEnd) {
		// If no date label starts with the given text, the current dateItem is kept.
		for (int i = 0; i < dateData.length; i++) {
			if (dateData[i].startsWith(date)) {
				dateItem = i;
				break;
			}
		}
		dateWheel.setCurrentItem(dateItem);

		initTimeBeginItems(dateItem);
		// This is the fallback if no start label matches timeBegin.
		timeBeginItem = defaultBeginItem();
		for (int i = 0; i < timeBeginItems.size(); i++) {
			if (timeBeginItems.get(i).startsWith(timeBegin)) {
				timeBeginItem = i;
				break;
			}
		}
		initTimeBeginWheel(timeBeginItem);

		initTimeEndItems(timeBeginItem);
		// The end index falls back to the first entry when timeEnd matches nothing in the rebuilt
		// end list.
		timeEndItem = 0;
		for (int i = 0; i < timeEndItems.size(); i++) {
			if (timeEndItems.get(i).startsWith(timeEnd)) {
				timeEndItem = i;
				break;
			}
		}
		initTimeEndWheel(timeEndItem);
	}

	public String[] getData() {
		// This uses the index fields, which the listeners and changeTime keep aligned with the
		// current lists.
		return new String[] { dateData[dateItem], timeBeginItems.get(timeBeginItem), timeEndItems.get(timeEndItem) };
	}

	/**
	 * 
	 * TODO 外部可以提供自己的时间关系规则，以此来决定轮子可选的时间范围
	 * 
	 * @param timeRules
	 * <p>
	 *            1.第一重数组为日期 今明
	 *            <p>
	 *            2.第二重数组为每个时间段的日期、可预定时长
	 *            <p>
	 *            3.第三重数组，是各个时间段，第一个为关键 第二个为可预定时长限制
	 */
	public void setTimeRules(String[][][] timeRules) {
		// This only stores the array; the lists and wheels pick it up the next time the date or
		// start changes, or when changeTime is called.
		this.timeRules = timeRules;
	}

}
