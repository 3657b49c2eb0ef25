/*
 * Logs a user in with phone number and SMS verification code. Requesting a code starts a 60-second
 * button countdown and calls RemoteHelper.secretKey. Login posts both values to loginBySec, stores
 * the returned password, marks RuntimeContext as logged in, loads addresses, then finishes with
 * LOGIN_SUCCESS, opening MainActivity unless the caller asked for onlyLogin. Hidden title-bar
 * gestures switch the server or toggle debug mode, and isLoginShow is true only while this screen
 * is resumed.
 */
package com.torravo.jpcf.goldkitchen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.BaseFragmentActivity;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.SystemUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.timer.TimeCount;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*
 * 登录
 */
public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {

	private View back;
	private View loginbutton;
	private TextView btn_verification_code;
	private TimeCount timeCount;// 获取验证码倒计时计时器
	private EditText phone_number, invitation_code;

	/**
	 * Read from the "onlyLogin" extra; when true the screen just returns a result and does not
	 * launch MainActivity.
	 */
	private boolean onlyLogin = false;

	private View title_line;
	/**
	 * Gesture state for the title bar: touchLock arms the tap counter after a long press, and
	 * touchTimes counts long presses until a 5-second timer resets both.
	 */
	private boolean touchLock = false;
	private int touchTimes = 0;

	private Handler handler = new Handler();

	/**
	 * Uptimes of the last five title taps, oldest first; static, so the history is shared by every
	 * LoginActivity instance.
	 */
	private static long[] mHits = new long[5];

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_login);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			onlyLogin = bundle.getBoolean("onlyLogin");
		}
		initView();
	}

	// 初始化布局
	private void initView() {
		init();
		title_line = findViewById(R.id.title_line);
		title_line.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				touchLock = true;
				String telNo = phone_number.getText().toString();
				// Long presses count towards the server chooser only when the phone starts with
				// "8888" and the code field holds "111111"; otherwise the current server is shown.
				if (StringUtils.isNotBlank(telNo) && telNo.startsWith("8888")
						&& "111111".equals(invitation_code.getText().toString())) {
					touchTimes++;
					if (touchTimes <= 1) {
						toastMsg(" O(∩_∩)O");
					}
					// The second qualifying long press within the 5-second window opens the
					// chooser and clears the lock, so the pending timer later finds touchLock
					// false and shows nothing.
					if (touchTimes >= 2) {
						touchLock = false;
						touchTimes = 0;
						new AlertDialog.Builder(context).setTitle("请选择服务器").setSingleChoiceItems(RuntimeContext.allServer,
								RuntimeContext.serverIndex, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										RuntimeContext.changeServer(which);
										dialog.dismiss();
									}
								}).show();
					}
				} else {
					toastMsg(RuntimeContext.getServer());
				}

				// Also runs after the non-matching branch, so a plain long press leaves touchLock
				// armed for 5 seconds, during which taps can toggle debug mode.
				if (touchLock) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (touchLock && touchTimes <= 1) {
								toastMsg("(⊙o⊙)???");
							}
							touchLock = false;
							touchTimes = 0;
						}
					}, 5000);
				}

				return true;
			}
		});

		title_line.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (touchLock) {
					// Shifts the tap history left and records the new tap; five taps at 0, 400,
					// 800, 1200 and 1600 ms make mHits[0] (0) at least 1600 - 2000, so debug mode
					// toggles.
					System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
					mHits[mHits.length - 1] = SystemClock.uptimeMillis();
					if (mHits[0] >= (SystemClock.uptimeMillis() - 2000)) {
						toastMsg(RuntimeContext.DEBUG_MODE ? "您已关闭Debug模式" : "您已开启Debug模式");
						RuntimeContext.toggleDebugMode();
						touchLock = false;
					}
				}
			}
		});

	}

	// 重置获取验证码UI
	private void resetBtnVerificationTimeCount() {
		// Cancels the countdown and calls onFinish directly, because cancel alone does not run the
		// finish step; the session is cleared so the old code cannot be reused.
		timeCount.cancel();
		timeCount.onFinish();
		btn_verification_code.setText("获取验证码");
		btn_verification_code.setClickable(true);
		invitation_code.setText("");
		RuntimeContext.clearSession();
	}

	// 初始化对象
	private void init() {
		back = findViewById(R.id.back);
		loginbutton = findViewById(R.id.loginbutton);
		btn_verification_code = (TextView) findViewById(R.id.btn_verification_code);
		phone_number = (EditText) findViewById(R.id.phone_number);
		invitation_code = (EditText) findViewById(R.id.invitation_code);
		// Counts down 60 000 ms in 1000 ms ticks on the verification button.
		timeCount = new TimeCount(btn_verification_code, 60 * 1000, 1000);// 验证码倒计时1分钟，间隔1秒
		String savePhone = GKUtils.getUserTelephone();
		if (StringUtils.isNotBlank(savePhone)) {
			phone_number.setText(savePhone);
		}
		String saveCode = GKUtils.getVerifyCode();
		if (StringUtils.isNotBlank(saveCode)) {
			invitation_code.setText(saveCode);
		}
		back.setOnClickListener(this);
		loginbutton.setOnClickListener(this);
		btn_verification_code.setOnClickListener(this);
	}

	// 监听事件
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			onBack();
			break;
		case R.id.loginbutton:
			clickLoginBtn();
			break;
		case R.id.btn_verification_code:
			doSendVerifyCode();
			break;
		default:
			break;
		}

	}

	private void doSendVerifyCode() {
		String telNo = phone_number.getText().toString();
		if (StringUtils.isBlank(telNo)) {
			toastMsg("请输入手机号码");
			return;
		}
		// The phone number is saved and the countdown started before the request, so a failed
		// request has to end the countdown itself through onFinish.
		RuntimeContext.setUserTelephone(telNo);
		timeCount.start();

		invitation_code.requestFocus();
		SystemUtil.showKeyBoard(context);

		RemoteHelper.secretKey(context, telNo, new GkResult<String>() {

			@Override
			public void failure(String requestUrl) {
				timeCount.onFinish();
			}
		});
	}

	private void clickLoginBtn() {
		String telNo = phone_number.getText().toString();
		String secretKey = invitation_code.getText().toString();
		if (StringUtils.isBlank(telNo)) {
			toastMsg("请输入手机号码");
			return;
		} else if (StringUtils.isBlank(secretKey)) {
			toastMsg("请输入验证码");
			return;
		}

		Map<String, String> requestParam = new HashMap<String, String>();
		requestParam.put("telNo", telNo);
		requestParam.put("secretKey", secretKey);

		RemoteHelper.create(context).loginBySec(requestParam, new Callback<Map<String, String>>() {

			@Override
			public void success(Map<String, String> result, Response response) {
				// Any status other than "success" resets the code button; code "101" means the
				// code expired and "102" means it did not match.
				if ("success".equals(result.get("status"))) {
					RuntimeContext.setVerifyCode(result.get("password"));
					RuntimeContext.isLogin = true;
					RuntimeContext.lastLoginTime = System.currentTimeMillis();

					// Navigation waits for the address list, so loginSuccess runs only from this
					// success callback.
					RemoteHelper.getAddresses(context, new GkResult<List<Address>>() {

						@Override
						public void success(List<Address> result, String requestUrl) {
							// 登录成功
							loginSuccess();
						}
					});
				} else {
					// 重置获取验证码按钮
					resetBtnVerificationTimeCount();
					String code = result.get("code");
					if ("101".equals(code)) {
						toastMsg("验证失败: 验证码已失效, 请重新获取~");
					} else if ("102".equals(code)) {
						toastMsg("登录失败: 验证码不匹配~");
					} else {
						toastMsg("登录失败");
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// A transport error is handled like a rejected code: the countdown and session are
				// reset so the user must request a new code.
				UIUtils.toastMsg(context, "登录失败，请获取验证码后重试登录。");
				resetBtnVerificationTimeCount();
			}
		});
	}

	/**
	 * Login flags are set here again, so this path leaves RuntimeContext marked as logged in
	 * whatever the caller did before.
	 */
	private void loginSuccess() {
		if (!onlyLogin) {
			Intent intent = new Intent(context, MainActivity.class);
			context.startActivity(intent);
		}
		Intent intent = new Intent();
		intent.putExtra("onlyLogin", onlyLogin);
		intent.putExtra("from", "LoginFragment");
		setResult(Consts.ResultCode.LOGIN_SUCCESS, intent);
		RuntimeContext.isLoginShow = false;
		RuntimeContext.isLogin = true;
		RuntimeContext.lastLoginTime = System.currentTimeMillis();
		context.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on resume and cleared on pause, so the flag tracks whether this screen is in the
		// foreground.
		RuntimeContext.isLoginShow = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		RuntimeContext.isLoginShow = false;
	}

}
