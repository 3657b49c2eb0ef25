/*
 * A date-and-time picker with two wheels: a two-entry date wheel, and a time wheel whose entries
 * come from one row per date, built once at construction. Choosing a date swaps the time wheel's
 * adapter to that date's row and tries to keep the same time by prefix match. The listeners keep
 * dateItem and timeItem in step with the wheels, and changeTime sets both from text. getData reads
 * the wheels directly and returns the pair of labels.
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

import java.util.Calendar;

/**
 * 
 * TODO 选择日期和时间段控件
 * 
 */
@SuppressLint("NewApi")
public class TimePickWheel extends LinearLayout {

	private WheelView dateWheel;
	private WheelView timeWheel;

	private ArrayWheelAdapter<String> dateAdapter;
	private ArrayWheelAdapter<String> timeAdapter;

	/**
	 * Each index here is also the first index into timeDatas, so the two arrays must keep the same
	 * length.
	 */
	private String[] dateData = { "今天", "明天" };
	/**
	 * One row of time labels per date: row 0 starts from the hour at construction, row 1 starts
	 * from hour 0.
	 */
	private String[][] timeDatas;

	private int dateItem = 0;
	private int timeItem = 0;

	public TimePickWheel(Context context) {
		super(context);
		init(context);
	}

	public TimePickWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * TODO 初始化数据和事件
	 * 
	 * @param context
	 */
	public void init(final Context context) {
		// This must run before the adapters are built, since the time adapter below reads
		// timeDatas[0].
		initTimeDatas();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_pick_wheel, this);

		dateWheel = (WheelView) findViewById(R.id.date_wheel);
		dateAdapter = new ArrayWheelAdapter<String>(context, dateData);
		dateAdapter.setItemResource(R.layout.wheel_text_item);
		dateAdapter.setItemTextResource(R.id.text);
		dateWheel.setViewAdapter(dateAdapter);
		dateWheel.setCurrentItem(0);

		timeWheel = (WheelView) findViewById(R.id.time_wheel);
		timeAdapter = new ArrayWheelAdapter<String>(context, timeDatas[0]);
		timeAdapter.setItemResource(R.layout.wheel_text_item);
		timeAdapter.setItemTextResource(R.id.text);
		timeWheel.setViewAdapter(timeAdapter);
		timeWheel.setCurrentItem(0);

		dateWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				dateItem = newValue;

				// A fresh adapter is built because each ArrayWheelAdapter is made over one fixed
				// array.
				timeAdapter = new ArrayWheelAdapter<String>(context, timeDatas[newValue]);
				timeAdapter.setItemResource(R.layout.wheel_text_item);
				timeAdapter.setItemTextResource(R.id.text);
				timeWheel.setViewAdapter(timeAdapter);

				// This read must come before timeItem is reassigned, because at this point
				// timeItem still indexes the previous date's row.
				String old = timeDatas[oldValue][timeItem];
				boolean find = false;
				for (int i = 0; i < timeDatas[dateItem].length; i++) {
					if (timeDatas[dateItem][i].startsWith(old)) {
						timeItem = i;
						find = true;
						break;
					}
				}

				// With no prefix match in the new row, the time wheel goes back to its first
				// entry.
				timeItem = find ? timeItem : 0;
				timeWheel.setCurrentItem(timeItem);
			}
		});

		timeWheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				timeItem = newValue;
			}
		});

	}

	/**
	 * 
	 * TODO 转换时间，根据输入的时间调整轮子 今天 12:00
	 * 
	 * @param date
	 *            明天 12:00
	 * @param time
	 */
	public void changeTime(String date, String time) {
		// Matching is by prefix; if nothing matches, dateItem keeps its previous value, and the
		// time loop below likewise leaves timeItem unchanged.
		for (int i = 0; i < dateData.length; i++) {
			if (dateData[i].startsWith(date)) {
				dateItem = i;
				break;
			}
		}
		dateWheel.setCurrentItem(dateItem);

		for (int i = 0; i < timeDatas[dateItem].length; i++) {
			if (timeDatas[dateItem][i].startsWith(time)) {
				timeItem = i;
				break;
			}
		}

		timeWheel.setCurrentItem(timeItem);
	}

	/**
	 * TODO 初始化时间段数组
	 */
	private void initTimeDatas() {
		int dateCount = dateData.length;
		timeDatas = new String[dateCount][];

		for (int i = 0; i < dateCount; i++) {
			if (i == 0) {
				// Today's row depends on the hour when the widget was created and is not rebuilt
				// afterwards.
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				timeDatas[i] = DateFormatUtil.fillTimeRange(hour);
			} else {
				timeDatas[i] = DateFormatUtil.fillTimeRange(0);
			}
		}
	}

	/**
	 * This reads the wheels' current indexes instead of the fields, so it reflects what is on
	 * screen.
	 */
	public String[] getData() {
		int dateCurrentItem = dateWheel.getCurrentItem();
		return new String[] { dateData[dateCurrentItem], timeDatas[dateCurrentItem][timeWheel.getCurrentItem()] };
	}

}
