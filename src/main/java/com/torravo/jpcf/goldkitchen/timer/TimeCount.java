/*
 * Drives a countdown on a TextView: each tick blocks clicks and shows the whole seconds left, and
 * the finish restores the prompt text and makes the view clickable again.
 */
package com.torravo.jpcf.goldkitchen.timer;

import android.os.CountDownTimer;
import android.widget.TextView;

public class TimeCount extends CountDownTimer {

	private TextView countDownTextView;

	public TimeCount(TextView countDownTextView, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.countDownTextView = countDownTextView;
	}

	@Override
	public void onFinish() {
		countDownTextView.setText("重新获取验证码");
		countDownTextView.setClickable(true);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		countDownTextView.setClickable(false);
		// Integer division truncates, so 4,900 ms left shows 4.
		countDownTextView.setText(millisUntilFinished / 1000 + "秒后可重新发送");
	}
}
