/*
 * Navigation helpers that open a fragment screen inside FragmentEmptyActivity from the given
 * activity. The order-status helper copies three order fields into a Bundle and always closes the
 * calling activity. The order-list helper closes the caller only when asked.
 */
package com.torravo.jpcf.goldkitchen.utils;

import android.app.Activity;
import android.os.Bundle;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.jpcf.goldkitchen.ui.order.OrderStatusFragment;
import com.torravo.jpcf.goldkitchen.ui.order.OrdersFragment;

import java.util.Map;

public class UI {

    /***
     * 주문현황 화면으로 가기
     */
    public static void goOrderStatus(Activity context, Map<String, Object> orderInfo) {
        Bundle bundle = new Bundle();
        // Each value must be a String or null; any other type throws ClassCastException here.
        bundle.putCharSequence("orderId", (String)orderInfo.get("orderId"));
        bundle.putCharSequence("orderTime", (String)orderInfo.get("orderTime"));
        bundle.putCharSequence("deliveryType", (String)orderInfo.get("deliveryType"));
        FragmentEmptyActivity.start(context, OrderStatusFragment.class, bundle);
        // The caller is finished after the new screen is started, so Back does not return to it.
        context.finish();
    }
    /***
     * 주문목록 화면으로 가기
     */
    public static void goOrderList(Activity context, boolean finishActivity) {
        FragmentEmptyActivity.start(context, OrdersFragment.class);
        if (finishActivity) {
            context.finish();
        }
    }
}
