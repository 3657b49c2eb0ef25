/*
 * Builds an Alipay order as an ordered string map and flattens it into the SDK's quoted
 * key="value" string. payOrder runs PayTask.pay on a new background thread and parses the reply
 * into a PayResult. That result reaches the callback on the main thread through a Handler bound to
 * the main looper.
 */
package com.torravo.framework.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 支付宝手机支付: 构建订单参数, 在后台线程调用支付SDK, 结果回到主线程.
 */
public class Alipay {

	public interface Callback {
		void onPayResult(PayResult payResult);
	}

	/**
	 * 订单参数 (支付宝移动支付的参数名).
	 */
	public static class OrderBuilder {
		/**
		 * LinkedHashMap keeps insertion order, so the put calls decide the parameter order in the
		 * pay string. A repeated put replaces the value but keeps its first position.
		 */
		private final Map<String, String> order = new LinkedHashMap<String, String>();

		public OrderBuilder putOrderNo(String orderNo) {
			order.put("out_trade_no", orderNo);
			return this;
		}

		public OrderBuilder putProduct(String product) {
			order.put("subject", product);
			return this;
		}

		public OrderBuilder putProductDetail(String detail) {
			order.put("body", detail);
			return this;
		}

		public OrderBuilder putPrice(String price) {
			order.put("total_fee", price);
			return this;
		}

		public Map<String, String> build() {
			return order;
		}
	}

	public static void payOrder(final Activity activity, Map<String, String> order, final Callback callback) {
		final String payInfo = toPayInfo(order);
		// The Handler is bound to the main looper rather than the caller's, so payOrder may be
		// called from any thread and the callback still runs on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 阻塞调用, 不能在主线程
				final PayResult result = new PayResult(new PayTask(activity).pay(payInfo, true));
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onPayResult(result);
					}
				});
			}
		}).start();
	}

	/**
	 * key="value"&key="value", 值为null的参数不传.
	 */
	static String toPayInfo(Map<String, String> order) {
		StringBuilder info = new StringBuilder();
		for (Map.Entry<String, String> entry : order.entrySet()) {
			if (entry.getValue() == null) {
				continue;
			}
			if (info.length() > 0) {
				info.append('&');
			}
			// Example: out_trade_no=A1, subject=null, total_fee=0.01 gives
			// out_trade_no="A1"&total_fee="0.01".
			info.append(entry.getKey()).append("=\"").append(entry.getValue()).append('"');
		}
		return info.toString();
	}
}
