/*
 * Starts an Alipay payment for an order and, once the SDK answers, sends the user to the order
 * status page or the order list. On success, it adds resultStatus, memo, orderId and a "Mobile"
 * source to the result info and posts that map to the server's alipay callback. It then opens the
 * order status page whether that post succeeds or fails. Any result other than success shows a
 * toast and opens the order list.
 */
package com.torravo.jpcf.goldkitchen.utils;

import android.app.Activity;

import com.torravo.framework.alipay.Alipay;
import com.torravo.framework.alipay.PayResult;
import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;

import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PayUtils {

    /**
     * successExtras must hold "orderId" as a String, or the cast below throws ClassCastException.
     * The whole map is also passed on to UI.goOrderStatus.
     */
    public static void alipay(final Activity context, Map<String, String> payOrder, final Map<String, Object> successExtras) {
        Alipay.payOrder(context, payOrder, new Alipay.Callback() {
            @Override
            public void onPayResult(PayResult payResult) {
                if (payResult.isPaySuccess()) {
                    Map<String, String> callbackOrder = payResult.getInfo();
                    callbackOrder.put("resultStatus", payResult.getResultStatus());
                    callbackOrder.put("memo",  payResult.getMemo());
                    callbackOrder.put("orderId", (String)successExtras.get("orderId"));
                    callbackOrder.put("from", "Mobile");
                    // Both callbacks navigate the same way, so the user never sees whether the
                    // server accepted the callback.
                    RemoteHelper.create(context).alipayCallback(callbackOrder, new AdapterCallback<Response>() {
                        @Override
                        public void success(Response result, Response response) {
                            UI.goOrderStatus(context, successExtras);
                        }
                        @Override
                        public void failure(RetrofitError error) {
                            UI.goOrderStatus(context, successExtras);
                        }
                    });
                } else {
                    // A pending result and a failure get different toasts but lead to the same
                    // order-list screen.
                    UIUtils.toastMsg(context, payResult.isPayToBeConfirmed() ? "支付结果处理中, 请稍后确认" : "支付失败, 请重新支付");
                    UI.goOrderList(context, true);
                }
            }
        });
	}

}
