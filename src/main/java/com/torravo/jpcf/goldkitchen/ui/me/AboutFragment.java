/*
 * Inflates the about page, puts RuntimeContext's external version string into the version view and
 * wires the back view to onBack; no state is kept beyond the view.
 */
package com.torravo.jpcf.goldkitchen.ui.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;

/**
 * 关于: 显示应用的版本.
 */
public class AboutFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_about, container, false);
		((TextView) rootView.findViewById(R.id.version)).setText(RuntimeContext.getExternalVersion());
		rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBack();
			}
		});
		return rootView;
	}
}
