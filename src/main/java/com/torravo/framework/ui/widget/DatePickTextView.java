/*
 * Turns a TextView into a date field: clicking it opens a DatePickWheelDialog and, on
 * confirmation, writes the dialog's formatted date string into the view.
 */
package com.torravo.framework.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torravo.framework.ui.dialog.DatePickWheelDialog;

public class DatePickTextView extends TextView implements View.OnClickListener{

	/**
	 * Kept so that the click handler can build the dialog with the view's context.
	 */
	private Context context;
	
	public DatePickTextView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public DatePickTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	@Override
	public void onClick(View v) {
		new DatePickWheelDialog(context){
			
			@Override
			public void positive(){
				DatePickTextView.this.setText(getDateStr());
			}
		}.show();
	}

	private void init() {
		this.setOnClickListener(this);
	}

}
