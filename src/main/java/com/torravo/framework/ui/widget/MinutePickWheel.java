/*
 * Shows one wheel of minute values, 5 to 60 in steps of 5, starts it at the default value and
 * reports each change as the selected string through onValueChanged. getTimes, getDefaultValue and
 * onValueChanged are overridable hooks that init reads or calls.
 */
package com.torravo.framework.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.torravo.framework.R;
import com.torravo.framework.ui.widget.wheel.ArrayWheelAdapter;
import com.torravo.framework.ui.widget.wheel.OnWheelChangedListener;
import com.torravo.framework.ui.widget.wheel.WheelView;

/**
 * 분시계
 *
 */
public class MinutePickWheel extends LinearLayout{

	private WheelView minuteWheel;
	private ArrayWheelAdapter<String> minuteAdapter;
	private String[] times;
	
	/**
	 * 시간값설정
	 */
	public String[] getTimes(){
		// Returns a new array on every call; init keeps one copy in times, so the change listener
		// indexes the same values that the adapter shows.
		return new String[]{
				"5", "10", "15", "20",
				"25", "30", "35", "40",
				"45", "50", "55", "60"};
	}
	
	public String getDefaultValue(){
		return "15"; // defaut = 15
	}
	
	public MinutePickWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MinutePickWheel(Context context) {
		super(context);
		init(context);
		
	}
	
	/**
	 * init runs from the constructors, so overriding hooks run before a subclass's own fields are
	 * initialised.
	 */
	public void init(Context context){
		times = getTimes();
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.widget_minute_pick_wheel, this);
		
		minuteWheel = (WheelView)findViewById(R.id.time_wheel);
		
		minuteAdapter = new ArrayWheelAdapter<String>(context, times);
		minuteAdapter.setItemResource(R.layout.wheel_text_item);
		minuteAdapter.setItemTextResource(R.id.text);
		minuteWheel.setViewAdapter(minuteAdapter);
		
		// Finds the default's index, 2 for "15"; a default missing from the list leaves the wheel
		// at index 0.
		int currentItem = 0;
		String defaultVal = getDefaultValue();
		for(int i=0;i<times.length;i++){
			if(times[i].equals(defaultVal)){
				currentItem = i;
				break;
			}
		}
		minuteWheel.setCurrentItem(currentItem);
		
		minuteWheel.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Passes the shown value, so moving to index 5 passes "30".
				onValueChanged(times[newValue]);
			}
		});
	}
	
	public void onValueChanged(String value){};
}
