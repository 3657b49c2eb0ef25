/*
 * Hosts any fragment chosen at launch. The static starters put the fragment's class name into the
 * intent under the fagmentCls key. onCreate reads that name back, instantiates the class and
 * places it in the full-screen container. A class that is not a fragment, or that fails to load or
 * construct, is replaced by an EmptyFragment showing a placeholder message.
 */
package com.torravo.framework.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.torravo.framework.R;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.fragment.EmptyFragment;

public class FragmentEmptyActivity extends BaseFragmentActivity{
	
	public static void start(Activity context, Class<?> cls) {
		Intent intent = new Intent(context, FragmentEmptyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fagmentCls", cls.getName());
		context.startActivity(intent);
	}

	public static void start(Activity context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, FragmentEmptyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("fagmentCls", cls.getName());
		// putExtras runs after putExtra, so a fagmentCls key inside bundle overwrites the class
		// name.
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	public static void startActivityForResult(Activity context, Class<?> cls, Bundle bundle, int requestCode) {
		Intent intent = new Intent(context, FragmentEmptyActivity.class);
		intent.putExtra("fagmentCls", cls.getName());
		intent.putExtras(bundle);
		context.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_full_empty);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState != null) {
			return;
		}
		Bundle bundle = this.getIntent().getExtras();
		String fragmentClsName = bundle.getString("fagmentCls");
		try {
			Class<?> fragmentCls = Class.forName(fragmentClsName);
			if (Fragment.class.isAssignableFrom(fragmentCls)) {
				Fragment fragment = (Fragment)fragmentCls.newInstance();
				if (fragment!=null) {
					// The fragment receives the whole extras bundle as its arguments, fagmentCls
					// key included.
					fragment.setArguments(bundle);
					// BaseFragment subclasses are told the id of the container they are placed in.
					if (fragment instanceof BaseFragment) {
						((BaseFragment) fragment).setFragmentLayout(R.id.fragment_full_empty);
					}
					this.replaceFragment(R.id.fragment_full_empty, fragment);
				}else{
					this.replaceFragment(R.id.fragment_full_empty, EmptyFragment.create("该功能正在努力开发中..."));
				}
			}else{
				this.replaceFragment(R.id.fragment_full_empty, EmptyFragment.create("该功能正在努力开发中..."));
			}
		} catch (Exception e) {
			// Catches ClassNotFoundException, failures for classes without an accessible
			// no-argument constructor, and any other exception from the steps above.
			Log.e("FragmentEmptyActivity", "Error when replace fragment:", e);
			this.replaceFragment(R.id.fragment_full_empty, EmptyFragment.create("该功能正在努力开发中..."));
		}
	}
}
