// Stand-in for the Alipay SDK's PayTask (a billing service: not rebuilt). It never charges: an
// order string missing out_trade_no, subject or total_fee answers 4000 (the app configures no
// merchant key, so it sends no sign); any other answers
// 6001 (cancelled). Only a test's own call of answerPaidOnceForTest() makes the next valid order
// answer 9000, once.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PayTask {

	private static final String[] REQUIRED = {"out_trade_no", "subject", "total_fee"};

	private static final AtomicBoolean paidOnce = new AtomicBoolean(false);

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** Blocking; call it off the main thread. */
	public String pay(String payInfo, boolean isShowPayLoading) {
		Map<String, String> params = parse(payInfo);
		for (String key : REQUIRED) {
			String value = params.get(key);
			if (value == null || value.trim().length() == 0) {
				return "resultStatus={4000};memo={订单信息缺少 " + key + "};result={}";
			}
		}
		if (paidOnce.getAndSet(false)) {
			return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}

	/** For tests only: the next valid pay(...) answers paid (9000), once. */
	public static void answerPaidOnceForTest() {
		paidOnce.set(true);
	}

	/** key="value"&key=value... ; surrounding quotes are dropped. */
	private static Map<String, String> parse(String payInfo) {
		Map<String, String> map = new HashMap<String, String>();
		if (payInfo == null) {
			return map;
		}
		for (String pair : payInfo.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String value = pair.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			map.put(pair.substring(0, eq).trim(), value);
		}
		return map;
	}
}
