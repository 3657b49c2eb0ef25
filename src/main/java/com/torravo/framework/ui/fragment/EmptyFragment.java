/*
 * Shows a placeholder view whose text, image and button come from the argument bundle, with random
 * background and text colours unless the "RandomColor" argument is false; create() builds one with
 * only a text argument.
 */
package com.torravo.framework.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.R;
import com.torravo.framework.utils.StringUtils;

import java.util.Random;

public class EmptyFragment extends Fragment {
	
	public static EmptyFragment create(String title){
		EmptyFragment f = new EmptyFragment();
		Bundle b = new Bundle();
		b.putString("text", title);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.empty_view, null);
		Bundle b = getArguments();
		// RandomColor defaults to true when absent, so only an explicit false turns the colours
		// off; with no arguments at all, the inflated layout is shown unchanged.
		if(b != null){
			boolean randomColor = b.getBoolean("RandomColor", true);
			// The shift binds tighter than the OR, so each colour is the random int shifted right
			// 8 bits with alpha forced opaque: 0x12345678 gives 0xff123456.
			Random r = new Random(System.currentTimeMillis());
			if(randomColor){
				//设置背景
				v.setBackgroundColor(0xff000000 | r.nextInt()>>8);
			}
			
			if(b.containsKey("text")){
				TextView textView = (TextView)v.findViewById(R.id.empty_textview);
				if(randomColor){
					textView.setTextColor(0xff000000 | r.nextInt()>>8);
					textView.setBackgroundColor(0xff000000 | r.nextInt()>>8);
				}
				textView.setText(b.getString("text"));
			}
			if(b.containsKey("img")){
				ImageView img = (ImageView)v.findViewById(R.id.empty_imageview);
				img.setImageResource(b.getInt("img"));
			}
			if(b.containsKey("btn")){
				TextView btn = (TextView)v.findViewById(R.id.empty_btn);
				String btnText = b.getString("btn");
				// A blank or missing button text falls back to a fixed label; clicking the button
				// finishes the host activity.
				if(StringUtils.isBlank(btnText)){
					btnText = "返回";
				}
				btn.setText(btnText);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});
			}
		}
		return v;
	}
	
}
