/*
 * Builds a date-time picker from four wheels (year, month, day and a quarter-hour time slot) and
 * turns their positions back into a Date. init inflates the layout and sets the adapters. initDate
 * then sizes the day list to the current month and moves every wheel to now, so it must run after
 * the adapters are set up. getDate starts from the current time and applies the wheel positions,
 * and getDateStr formats the result as yyyy-MM-dd HH:mm:ss.
 */
package com.torravo.framework.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torravo.framework.R;
import com.torravo.framework.ui.widget.wheel.NumericWheelAdapter;
import com.torravo.framework.ui.widget.wheel.WheelView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class DatePickWheel extends LinearLayout {

	private WheelView year;
	private WheelView month;
	private WheelView day;
	private WheelView time;

	private NumericWheelAdapter monthAdapter;
	private DateNumericAdapter yearAdapter;
	private NumericWheelAdapter dayAdapter;
	private NumericWheelAdapter timeAdapter;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
	
	public DatePickWheel(Context context) {
		super(context);
		init(context);
	}

	public DatePickWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.date_pick_wheel, this);

		// date picker attributes
		year = (WheelView) findViewById(R.id.year);
		month = (WheelView) findViewById(R.id.month);
		day = (WheelView) findViewById(R.id.day);
		// year
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		int curYear = calendar.get(Calendar.YEAR);

		// Covers 21 years, from ten before to ten after the current year, so index 10 is the
		// current year, and getDate adds the index minus 10 years.
		yearAdapter = new DateNumericAdapter(context, curYear - 10, curYear + 10,
				0);
		yearAdapter.setItemResource(R.layout.wheel_text_item);
		yearAdapter.setItemTextResource(R.id.text);
		year.setViewAdapter(yearAdapter);
		year.setCurrentItem(curYear);

		// month
		monthAdapter = new NumericWheelAdapter(context, 1, 12) {
			@Override
			public CharSequence getItemText(int index) {
				return super.getItemText(index) + "月";
			}
		};
		monthAdapter.setItemResource(R.layout.wheel_text_item);
		monthAdapter.setItemTextResource(R.id.text);
		month.setViewAdapter(monthAdapter);

		// time
		time = (WheelView) findViewById(R.id.time);
		// Offers 96 slots of 15 minutes each; index 37 shows 37/4 = 9 and 37%4*15 = 15, i.e.
		// "09:15".
		timeAdapter = new NumericWheelAdapter(context, 0, 95) {
			private String pattern = "00";
			private DecimalFormat df = new DecimalFormat(pattern);

			@Override
			public CharSequence getItemText(int index) {
				return df.format(index / 4) + ":" + df.format(index % 4 * 15);
			}
		};
		timeAdapter.setItemResource(R.layout.wheel_text_item);
		timeAdapter.setItemTextResource(R.id.text);
		time.setViewAdapter(timeAdapter);

		initDate(context);
	}

	private void initDate(Context context) {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		// The day list is built once, with as many entries as the current month has, e.g. 30 in
		// April.
		int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayAdapter = new DateNumericAdapter(context, 1, maxDays,
				calendar.get(Calendar.DAY_OF_MONTH) - 1){
			@Override
			public CharSequence getItemText(int index) {
				return super.getItemText(index) + "日";
			}
		};
		dayAdapter.setItemResource(R.layout.wheel_text_item);
		dayAdapter.setItemTextResource(R.id.text);
		day.setViewAdapter(dayAdapter);

		month.setCurrentItem(calendar.get(Calendar.MONTH));
		day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
		// Index 10 is the current year in the 21-year range.
		year.setCurrentItem(10);
		// Rounds the current time down to its quarter hour: 14:40 gives 14*4 + 40/15 = 58, shown
		// as 14:30.
		time.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY) * 4 + calendar.get(Calendar.MINUTE) / 15);
	}

	/**
	 * get date selected from the date picker
	 * 
	 * @return Date
	 */
	public Date getDate() {
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		// The calendar starts at the current time, so year index 12 gives the current year plus 2.
		calendar.add(Calendar.YEAR, year.getCurrentItem() - 10);
		// The day list follows the current month, so a day the picked month lacks (31 in
		// February) gives its last day instead of rolling into the next month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, month.getCurrentItem());
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(day.getCurrentItem() + 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		// Inverts the time adapter: index 58 gives hour 14 and minute 30.
		calendar.set(Calendar.HOUR_OF_DAY, time.getCurrentItem() / 4);
		calendar.set(Calendar.MINUTE, time.getCurrentItem() % 4 * 15);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * get date selected from the date picker
	 * 
	 * @return "yyyy-MM-dd HH:mm:ss"
	 */
	public String getDateStr(){
		return dateFormat.format(getDate());
	}

	/**
	 * Numeric Wheel adapter.
	 */
	private class DateNumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		/**
		 * Constructor
		 */
		public DateNumericAdapter(Context context, int minValue, int maxValue,
				int current) {
			// Sets text size 16 for every year and day item and stores current as currentValue.
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(16);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the last index requested for display before delegating to the base adapter.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}
}
