package com.torravo.framework.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torravo.framework.R;

/**
 * Hides itself whenever its text matches one of the configured values.
 */
public class AuotHideTextView extends TextView {

	private String splitChar = "";
	private String[] autoHideText = new String[] {};
	private boolean trim = true;
	private int invisibleType = GONE;
	
	public AuotHideTextView(Context context) {
		super(context);
	}

	public AuotHideTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.AutoHideTextView);
		splitChar = typedArray.getString(R.styleable.AutoHideTextView_splitChar);
		String autoHideArr = typedArray.getString(R.styleable.AutoHideTextView_autoHideText);
		// splitChar is used as a regular expression by String.split; without it the whole value is
		// the one hide value. With no hide attribute the array is null and hiding is off.
		autoHideText = autoHideArr == null ? null : splitChar == null ? new String[] { autoHideArr } : autoHideArr.split(splitChar);
		invisibleType = typedArray.getInteger(R.styleable.AutoHideTextView_invisibleType, GONE);
		trim = typedArray.getBoolean(R.styleable.AutoHideTextView_trim, true);
		typedArray.recycle();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// With no hide values, visibility is never changed.
		if(autoHideText == null || autoHideText.length == 0){
			return;
		}
		for(String hideText : autoHideText){
			// Exact match, trimmed first when trim is set. A match applies invisibleType, and any
			// other text forces VISIBLE.
			if(hideText.equals(trim ? text.toString().trim() :text.toString())){
				setVisibility(invisibleType);
				return;
			}
		}
		setVisibility(VISIBLE);
	}
}
