/*
 * Shows a progress dialog with no title that cannot be cancelled and has one status line. Each
 * time it starts, it runs a background task. When the task completes, it schedules a success
 * message and the caller's ProcessCallback, then dismisses itself. The status text moves through
 * fixed messages set in onViewCreated, in the task's progress update and in the delayed success
 * runnable.
 */
package com.torravo.framework.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.torravo.framework.R;

/**
 * 登陆对话框
 *
 */
public class SmoothProgressBarDialogFragment extends DialogFragment {

	private TextView messageText;
	private ProcessCallback callback;
	
	public interface ProcessCallback{
		public void callback();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.smooth_progress_bar_layout,
				container, false);
		messageText = (TextView) view.findViewById(R.id.message_text);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setCancelable(false);
		messageText.setText("正在登陆");
	}

	@Override
	public void onStart() {
		super.onStart();
		//dialog大小设置
		DisplayMetrics dm = new DisplayMetrics();
		getDialog().getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		Window window = getDialog().getWindow();
		// The width is the screen width minus 100 pixels, e.g. 980 on a display 1080 pixels wide;
		// the height wraps the content.
		window.setLayout(dm.widthPixels - 100, ViewGroup.LayoutParams.WRAP_CONTENT); //设置dialog在屏幕中显示的大小 
		window.setGravity(Gravity.CENTER); 
		
		
		// onStart runs again whenever the fragment restarts, so each restart launches a new task.
		new LoginTask().execute(new String[]{});
	}

	/**
	 * 登陆成功
	 */
	public void success(){
		// Each Handler binds to the calling thread's looper; when called from onPostExecute, both
		// runnables run on the main thread, the text change at 800 ms and the callback at 1000 ms.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				messageText.setText("登陆成功");
			}
		}, 800);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// A null callback is allowed, so setCallback may be skipped.
				if(callback != null){
					callback.callback();
				}
			}
		}, 1000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	class LoginTask extends AsyncTask<String, Object, Object>{

		@Override
		protected Object doInBackground(String... params) {
			// Views change only on the main thread, in onProgressUpdate.
			publishProgress("正在验证用户密码");
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			messageText.setText((CharSequence) values[0]);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// success() only posts delayed work, so dismiss() below runs first and the posted
			// runnables fire after the dialog has closed.
			success();
			if("authfail".equals(result)){
				dismiss();
				Toast.makeText(getActivity(), "账号密码错误!", Toast.LENGTH_LONG).show();
			}else{
				dismiss();
			}
		}
	}
	
	public void setCallback(ProcessCallback callback) {
		this.callback = callback;
	}
	
}
