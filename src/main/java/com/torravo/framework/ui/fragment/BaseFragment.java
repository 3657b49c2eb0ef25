/*
 * Gives fragments a common base for navigation inside a host FragmentActivity. onAttach caches the
 * activity, its support FragmentManager and its WindowManager, so the helpers work only after
 * attach. create() tags child fragments with their simple class name and gives them this
 * fragment's container id (fragmentLayout), so a later create() reuses the instance already in the
 * manager. The other helpers then add, show, hide, replace or switch fragments, each in one
 * committed transaction. The container id survives recreation through the saved-state bundle, and
 * setFragmentCallbackListener hands a fragment its parent, a result listener and extra values.
 */
package com.torravo.framework.ui.fragment;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.utils.UIUtils;

import java.util.Map;

public class BaseFragment extends Fragment {
	protected FragmentActivity context;
	protected FragmentCallbackListener fragmentCallback; //回调接口
	protected BaseFragment superFragment; //上级Fragment
	
	protected FragmentManager fm;
	protected Map<String, Object> extras; //传递给子层fragment的参数
	protected WindowManager mWindowManager;
	/**
	 * Id of the container view that the replace and hide-and-add helpers use and that create()
	 * passes to new children; 0, the unset value, makes replaceFragment(Fragment) and
	 * hideAndAddFragment add nothing.
	 */
	protected int fragmentLayout;
	/**
	 * Only stores the listener, parent and extras for later use by the fragment; nothing here
	 * calls them.
	 */
	public void setFragmentCallbackListener(FragmentCallbackListener listener, BaseFragment pFragment, Map<String, Object> extras){
		this.fragmentCallback = listener;
		this.superFragment = pFragment;
		this.extras = extras;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FragmentActivity, otherwise this cast throws.
		context = (FragmentActivity)activity;
		fm = context.getSupportFragmentManager();
		mWindowManager = context.getWindowManager();	
	}
	
	/**
	 * Puts msg under "text", the key EmptyFragment reads for its label.
	 */
	protected Bundle forEmptyFragment(String msg){
		Bundle bundle = new Bundle();
		bundle.putCharSequence("text", msg);
		return bundle;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment restored after recreation keeps its container id.
		if (savedInstanceState != null) {
			fragmentLayout = savedInstanceState.getInt("fragmentLayout");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("fragmentLayout", fragmentLayout);
	}
	
	protected void toastMsg(String msg){
		UIUtils.toastMsg(context, msg);
	}
	
	protected void startActivity(Class<? extends Fragment> fragmentClass){
		FragmentEmptyActivity.start(context, fragmentClass);
	}
	
	protected void startActivity(Class<? extends Fragment> fragmentClass, Bundle bundle){
		FragmentEmptyActivity.start(context, fragmentClass, bundle);
	}
	
	public void onBack(){
		// Instrumentation's synchronous key injection cannot run on the main thread, so a worker
		// thread sends the back key down and up; any failure is only logged.
		new Thread(){
			public void run(){
				try{
					Instrumentation inst= new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				}
				catch(Exception e){
					Log.e("Exception when onBack", e.toString());
				}
			}
		}.start();
	}
	
	/**
	 * Looks up the same tag the add helpers use, the simple class name, and returns an existing
	 * fragment unchanged. A new one must extend BaseFragment and have a public no-argument
	 * constructor, and it inherits this fragment's container id. If instantiation fails, the stack
	 * trace is printed and null is returned.
	 */
	protected <T> T create(Class<T> fragmentClass){
		FragmentManager fm = context.getSupportFragmentManager();
		T subFragment =(T) fm.findFragmentByTag(fragmentClass.getSimpleName());
		if(subFragment == null){
			try {
				BaseFragment f = (BaseFragment)fragmentClass.newInstance();
				f.setFragmentLayout(fragmentLayout);
				subFragment = (T) f;
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return subFragment;
	}
	
	/**
	 * A null result from create() skips the transaction, and a fragment that is already added is
	 * only shown again.
	 */
	protected <T> T addFragment(int fragmentLayout, Class<T> fragmentClass){
		T subFragment =create(fragmentClass);
		if(subFragment != null){
			FragmentManager fm = context.getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment f = (Fragment) subFragment;
			if(!f.isAdded()){
				transaction.add(fragmentLayout, f, fragmentClass.getSimpleName());
			}else{
				transaction.show(f);
			}
			transaction.commit();
		}
		return subFragment;
	}
	
	protected void addFragment(int fragmentLayout, Fragment f){
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if(!f.isAdded()){
			transaction.add(fragmentLayout, f, f.getClass().getSimpleName());
		}else{
			transaction.show(f);
		}
		transaction.commit();
	}
	
	protected void replaceFragment(Class<? extends Fragment> fragmentClass){
		replaceFragment(fragmentLayout, create(fragmentClass));
	}
	
	protected void replaceFragment(Fragment f){
		Log.i("BaseFragment", "replaceFragment:" + f.getClass().getSimpleName());
		if(fragmentLayout > 0){
			replaceFragment(fragmentLayout, f);
		}
	}
	
	protected void replaceFragment(int fragmentLayout, Fragment f){
		Log.i("BaseFragment", "replaceFragment:" + f.getClass().getSimpleName());
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Replace removes every fragment currently in the container before adding f under its
		// class-name tag.
		transaction.replace(fragmentLayout, f, f.getClass().getSimpleName());
		transaction.commit();
	}
	
	protected void hideAndAddFragment(Fragment from, Class<? extends Fragment> fragmentClass){
		hideAndAddFragment(from, create(fragmentClass));
	}
	
	protected void hideAndAddFragment(Fragment from, Fragment f){
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// If any check fails, the transaction is committed with no operations; otherwise the back
		// stack entry lets the back key remove f and show from again.
		if(fragmentLayout>0 && from != null && f != null){
			transaction.hide(from);
			transaction.add(fragmentLayout, f, f.getClass().getSimpleName());
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
	
	protected Fragment switchFragment(int fragmentLayout, Fragment from, Class<? extends Fragment> fragmentClass){
		return switchFragment(fragmentLayout, from, create(fragmentClass));
	}
	
	/**
	 * Unlike hideAndAddFragment, this adds nothing to the back stack, so the back key does not
	 * undo the switch.
	 */
	protected Fragment switchFragment(int fragmentLayout, Fragment from, Fragment to){
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Fragments are tagged with their simple class name, so create() finds them again by tag.
		if(from == null){
			transaction.add(fragmentLayout, to, to.getClass().getSimpleName());
		}else{
			transaction.hide(from);
			if(!to.isAdded()){
				transaction.add(fragmentLayout, to, to.getClass().getSimpleName());
			}else{
				transaction.show(to);
			}
		}
		transaction.commit();
		return to;
	}	
	
	public int getFragmentLayout() {
		return fragmentLayout;
	}
	public void setFragmentLayout(int fragmentLayout) {
		this.fragmentLayout = fragmentLayout;
	}

	/**
	 * Builds parameters for a system-alert overlay window that never takes focus and lets touches
	 * outside it reach the windows behind, sized width by height and placed at x, y with top
	 * gravity.
	 */
	public WindowManager.LayoutParams getLayoutParams(int x, int y, int width, int height) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		lp.format = PixelFormat.RGBA_8888;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		lp.gravity = Gravity.TOP;
		lp.width = width;
		lp.height = height;
	
		lp.x = x;
		lp.y = y;
		return lp;
	}
}
