/*
 * Shows a placeholder screen whose text joins the activity name, the optional title extra and a
 * random number.
 */
package com.torravo.framework.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torravo.framework.R;

public class EmptyActivity extends BaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_view);
		String memo = "EmptyActivity:";
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// If the bundle has no title, the concatenation appends the text null.
			memo+=bundle.getString("title");
		} 
		TextView tv = (TextView)this.findViewById(R.id.empty_textview);
		tv.setText(memo+" | random:"+Math.random());
	}
}
