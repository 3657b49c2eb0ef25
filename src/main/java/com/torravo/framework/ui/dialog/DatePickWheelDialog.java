/*
 * Dialog wrapping a date wheel. onCreate inflates the layout, binds the two buttons and the wheel,
 * and applies the button-row visibility. The confirm button calls positive() and then dismisses,
 * while the cancel button only dismisses. getDate and getDateStr read the wheel's current value,
 * so they, like setButtonLineShow, need onCreate to have run first.
 */
package com.torravo.framework.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torravo.framework.R;
import com.torravo.framework.ui.widget.DatePickWheel;

import java.util.Date;

public class DatePickWheelDialog extends BaseDialog implements View.OnClickListener {
	private Button positiveButton, negativeButton;
	private LinearLayout buttonLine;
	private DatePickWheel datePicker;
	/**
	 * Starts true and is read only in onCreate, so the button row begins visible.
	 */
	private boolean buttonFlag = true;

	public DatePickWheelDialog(Context context) {
		super(context, R.style.CustomDialog);
	}

	public DatePickWheelDialog(Context context, View customView) {
		super(context, R.style.CustomDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.date_pick_dialog);
		positiveButton = (Button) this.findViewById(R.id.positiveButton);
		negativeButton = (Button) this.findViewById(R.id.negativeButton);
		buttonLine = (LinearLayout) this.findViewById(R.id.button_line);
		datePicker = (DatePickWheel) this.findViewById(R.id.date_picker);
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		setButtonLineShow(buttonFlag);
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
	
	public Date getDate(){
		return datePicker.getDate();
	}
	
	public String getDateStr(){
		return datePicker.getDateStr();
	}
	
	/**
	 * GONE is used rather than INVISIBLE, so the hidden row takes no space in the layout.
	 */
	public void setButtonLineShow(boolean showit){
		if (showit) {
			buttonLine.setVisibility(View.VISIBLE);
		}else{
			buttonLine.setVisibility(View.GONE);
		}
	}
	
	
}
