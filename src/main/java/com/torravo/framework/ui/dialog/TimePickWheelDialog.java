/*
 * Dialog holding a time wheel built in code. onCreate inflates the time dialog layout, adds a new
 * wheel to the content container at full width, wires both buttons and then calls changeTime.
 * Confirm calls positive() and dismisses, while cancel only dismisses. changeTime is empty here,
 * so a subclass can override it to pass a day and time to the wheel through doChangeTime; getData
 * returns the wheel's selection.
 */
package com.torravo.framework.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torravo.framework.R;
import com.torravo.framework.ui.widget.TimePickWheel;

public class TimePickWheelDialog extends BaseDialog implements View.OnClickListener {
	private TimePickWheel timePicker;
	private LinearLayout content;
	private Button positiveButton, negativeButton;
	private LinearLayout buttonLine;
	private boolean buttonFlag = true;

	public TimePickWheelDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public TimePickWheelDialog(Context context, View customView) {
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
		// The wheel exists only after onCreate, so doChangeTime and getData need the dialog to be
		// created first.
		timePicker = new TimePickWheel(getContext());
		content.addView(timePicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		setButtonLineShow(buttonFlag);
		// Called last, after the wheel is in the layout, so an override can pass values to it.
		changeTime();
	}

	public void changeTime(){}
	
	public void doChangeTime(String day, String time){
		timePicker.changeTime(day, time);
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
	 * Needs onCreate to have bound buttonLine first; GONE lets the content take the row's space.
	 */
	public void setButtonLineShow(boolean showit){
		if (showit) {
			buttonLine.setVisibility(View.VISIBLE);
		}else{
			buttonLine.setVisibility(View.GONE);
		}
	}
	
	
}
