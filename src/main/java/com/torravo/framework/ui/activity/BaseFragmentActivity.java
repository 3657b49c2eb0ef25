/*
 * Base activity for support-library fragment screens. onCreate caches the activity and its
 * FragmentManager, which replaceFragment and getBaseFragment then use, so both need onCreate to
 * have run. A fragment is tagged with its simple class name when it is placed, and that same name
 * is the lookup key when one is fetched. Window focus changes go to every registered callback. A
 * transparent full-window layer on the decor view can be built on first use to hold animated views
 * placed at screen coordinates, and low memory empties that layer.
 */
package com.torravo.framework.ui.activity;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torravo.framework.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragmentActivity extends FragmentActivity {
	/**
	 * Created once by createAnimLayout and then kept; onLowMemory removes its children but keeps
	 * the layer itself.
	 */
	public LinearLayout animLayout;
	public int animNumber = 0;
	protected FragmentActivity context;
	protected FragmentManager fm;
	/**
	 * Callbacks run in the order they were added, and one added twice runs twice per focus change.
	 */
	protected List<OnWindowFocusChangedCallback> onWindowFocusChangedCallbacks = new ArrayList<OnWindowFocusChangedCallback>();
	
	public void addOnWindowFocusChangedCallback(OnWindowFocusChangedCallback callback){
		if (callback != null) {
			onWindowFocusChangedCallbacks.add(callback);
		}
	}
	
	public void removeOnWindowFocusChangedCallback(OnWindowFocusChangedCallback callback){
		if (callback != null) {
			// List.remove drops only the first matching entry, so a callback added twice must be
			// removed twice.
			onWindowFocusChangedCallbacks.remove(callback);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Callbacks must not add or remove entries from inside this loop, because changing an
		// ArrayList while iterating over it throws ConcurrentModificationException.
		for (OnWindowFocusChangedCallback callback : onWindowFocusChangedCallbacks) {
			callback.onWindowFocusChanged(hasFocus);			
		}
	}
	
	public static interface OnWindowFocusChangedCallback {
		void onWindowFocusChanged(boolean hasFocus);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
		fm = getSupportFragmentManager();
    }
    
    protected void replaceFragment(int fragment_id, Fragment fragment){
		if (fragment != null){
			Log.i("BaseFragmentActivity", "replaceFragment:"+fragment.getClass().getSimpleName());
			FragmentTransaction ft = fm.beginTransaction();
			// getBaseFragment searches for this tag. commit is asynchronous, so a lookup made
			// straight after it may not find the fragment yet.
			ft.replace(fragment_id, fragment, fragment.getClass().getSimpleName());
			ft.commit();
		}
	}
    
    protected <T> T getBaseFragment(Class<T> fragmentCls) {

    	Log.i("BaseFragmentActivity", "getBaseFragment");
		Object fragment = fm.findFragmentByTag(fragmentCls.getSimpleName());
		// When no fragment has that tag, a new instance is made with the public no-argument
		// constructor. If construction fails, the stack trace is printed and null is returned.
		if (fragment == null) {
			try {
				fragment = fragmentCls.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return (T) fragment;
	}
    
    public void onBack(){  
        // sendKeyDownUpSync may not be called on the main thread, so the Back key press is sent
        // from a new thread and arrives as an ordinary key event.
        new Thread() {  
            @Override
            public void run() { 
                try{  
                    Instrumentation inst = new Instrumentation();  
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);  
                }catch (Exception e) {  
                	Log.e("Exception when onBack", e.toString());  
                }  
            }  
        }.start();  
    }
    
    protected void toastMsg(String message){
    	UIUtils.toastMsg(context,message);
    }

    
    /**
	 * 创建用于装载动画的viewgroup
	 */
	public ViewGroup createAnimLayout() {  
		if (animLayout == null) {
			ViewGroup rootView = (ViewGroup) context.getWindow().getDecorView();
			animLayout = new LinearLayout(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
			animLayout.setLayoutParams(lp);
			animLayout.setBackgroundResource(android.R.color.transparent);
			rootView.addView(animLayout);
		}
		
		return animLayout;
	}
	
	/** 
	 * 动画效果 
	 */
	public View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location) { 
		// location must hold at least two entries, x then y, which become the view's left and top
		// margins inside vg.
		int x = location[0];  
		int y = location[1]; 
		vg.addView(view);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT); 
		lp.leftMargin = x;  
		lp.topMargin = y;  
		// The view is added first, then given its margins.
		view.setLayoutParams(lp);
		return view;
	}
    
	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */
	public int dip2px(Context context, float dpValue) {  
	    final float scale =context.getResources().getDisplayMetrics().density;  
	    // Adding 0.5 before truncating rounds positive values to the nearest pixel: 3dp at density
	    // 1.5 gives 4.5, plus 0.5 is 5.0, stored as 5.
	    return (int) ((dpValue * scale) + 0.5f);  
	}  
	
	@Override
	public void onLowMemory() {  
		if (animLayout!=null) {
			try {
				animLayout.removeAllViews();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onLowMemory();
	}
	
}
