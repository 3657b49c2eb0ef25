/*
 * Shows the settings screen. The about row opens AboutFragment, the service-phone row dials the
 * number from string resources, and back calls onBack. A long press on the title toasts the
 * current server entry, and a second long press within five seconds of the first toggles
 * RuntimeContext.DEBUG_MODE. Each onResume calls RuntimeContext.tryLogin. Only its success
 * callback shows and wires the logout button, which opens a confirmation dialog before the remote
 * logout.
 */
package com.torravo.jpcf.goldkitchen.ui.me;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.DeviceUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 通用设置
 * 
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener{

	private View rootView;

	// 控件
	private View back;
	/**
	 * Made visible and given its click listener only inside the tryLogin success callback in
	 * onResume.
	 */
	private View btn_logout;
	private View about_line;
	private View service_phone_line;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings, container, false);
		rootView.findViewById(R.id.title).setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				// Shows the entry of RuntimeContext.allServer at RuntimeContext.serverIndex on
				// every long press, before the press is counted.
				toastMsg(RuntimeContext.allServer[RuntimeContext.serverIndex]);
				touchCount++;
				if(touchCount == 2) {
					touchCount = 0;
					RuntimeContext.DEBUG_MODE = !RuntimeContext.DEBUG_MODE;
				} else {
					// Resets the count five seconds after a first press, so only two presses close
					// together reach the toggle branch.
					new Handler().postDelayed(new Runnable() {
						@Override public void run() {
							touchCount = 0;
						}
					}, 5*1000);
				}
				// Returning true marks the long press as consumed.
				return true;
			};
		});
		// 初始化控件对象
		back  = rootView.findViewById(R.id.back);
		btn_logout  = rootView.findViewById(R.id.btn_logout);
		about_line = rootView.findViewById(R.id.about_line);
		service_phone_line = rootView.findViewById(R.id.service_phone_line);
		
		// 事件监听器
		initEvent();
		return rootView;
	}

	private void initEvent() {
		// These two rows go to this fragment's onClick, which switches on the view id. The back
		// button has its own listener instead.
		about_line.setOnClickListener(SettingsFragment.this);
		service_phone_line.setOnClickListener(SettingsFragment.this);
		back.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBack();
			}
		});
	}
	
	/**
	 * Shared by the long-press listener and the delayed reset runnable. Both run on the thread
	 * that created the Handler inside the listener.
	 */
	private int touchCount = 0;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume. No failure callback is overridden here, so if login does not
		// succeed, the logout button keeps whatever visibility it already had.
		RuntimeContext.tryLogin(context, false, new GkResult<Object>(){
			public void success(Object result, String requestUrl) {
				btn_logout.setVisibility(View.VISIBLE);
				btn_logout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The negative button, "现在退出", performs the logout. The positive button,
						// "暂不退出", gets no click handler here.
						new BaseDialogFragment.Builder()
							.title("提示")
							.msg("退出登录后将不能下单和查看订单, 您确认要退出登录吗?")
							.negativeBtnText("现在退出")
							.negativeClick(new View.OnClickListener(){
								public void onClick(View view) {
									RemoteHelper.create(context).logout(new Callback<Response>(){
										@Override public void success(Response result, Response response) {
											UIUtils.toastMsg(context, "注销成功!");
											RuntimeContext.clearLogin();
											RuntimeContext.showLogin(context);
											context.finish();
										}
										// Clears the login, shows the login screen and finishes
										// the activity just as success does, only without the
										// toast. The local logout happens even when the server
										// call fails.
										@Override public void failure(RetrofitError error) {
											RuntimeContext.clearLogin();
											RuntimeContext.showLogin(context);
											context.finish();
										}
									});
								}
							})
							.positiveBtnText("暂不退出")
							.build().show(context.getSupportFragmentManager(), "LogoutDlg");
					}
				});
			}
		});
	}
	
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.about_line:
				FragmentEmptyActivity.start(context, AboutFragment.class);
				break;
			case R.id.service_phone_line :
				// The number comes from the string resource, so changing it needs no code change.
				String phone = context.getResources().getString(R.string.service_phone_number);
				DeviceUtil.callPhone(context, phone);
				break;
		}
	}
	
}
