/*
 * Follows the same structure as the single time dialog, but places a TimePickWheel2 into the
 * time_pick_dialog layout so that a start and an end time can be set. onCreate builds the wheel,
 * wires confirm (positive() then dismiss) and cancel (dismiss only), then calls the empty
 * changeTime hook. doChangeTime passes a rules array to the wheel, followed by a day with start
 * and end times; getData returns the wheel's selection.
 */
package com.torravo.framework.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torravo.framework.R;
import com.torravo.framework.ui.widget.TimePickWheel2;

public class TimeRangeDialog extends BaseDialog implements View.OnClickListener {
	private TimePickWheel2 timePicker;
	private LinearLayout content;
	private Button positiveButton, negativeButton;
	private LinearLayout buttonLine;
	private boolean buttonFlag = true;

	public TimeRangeDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public TimeRangeDialog(Context context, View customView) {
		super(context, R.style.CustomDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_pick_dialog);
		positiveButton = (Button) this.findViewById(R.id.positiveButton);
		negativeButton = (Button) this.findViewById(R.id.negativeButton);
		buttonLine = (LinearLayout) this.findViewById(R.id.button_line);
		content = (LinearLayout) this.findViewById(R.id.content);
		timePicker = new TimePickWheel2(getContext());
		content.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		setButtonLineShow(buttonFlag);
		// Runs after the wheel is added, so an override can call doChangeTime here.
		changeTime();
	}

	public void changeTime(){}
	
	/**
	 * The rules are set before the times, so the wheel already has them when the day and times are
	 * applied. Both calls need onCreate to have built the wheel.
	 */
	public void doChangeTime(String[][][] rules, String day, String startTime, String endTime){
		timePicker.setTimeRules(rules);
		timePicker.changeTime(day, startTime, endTime);
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.positiveButton) {
			this.positive();
			this.dismiss();
		}else if (viewId == R.id.negativeButton) {
			this.dismiss();
		}
	}
	
	public String[] getData(){
		return timePicker.getData();
	}
	
	/**
	 * Needs onCreate to have bound buttonLine first; GONE removes the row from the layout
	 * entirely.
	 */
	public void setButtonLineShow(boolean showit){
		if (showit) {
			buttonLine.setVisibility(View.VISIBLE);
		}else{
			buttonLine.setVisibility(View.GONE);
		}
	}
	
	
}
