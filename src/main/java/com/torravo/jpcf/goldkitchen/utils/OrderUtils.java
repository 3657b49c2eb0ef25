package com.torravo.jpcf.goldkitchen.utils;

import android.widget.TextView;

import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;

import java.util.Map;

public class OrderUtils {

	/**
	 * Codes are compared with "x".equals, so they must be Strings. A numeric 2 would not match
	 * "2".
	 */
	public static void setDeliveryType(TextView tv, Map<String, Object> order) {
		String text = getDeliveryTypeDesc(order.get("deliveryType"));
		// Only delivery type "2" appends a time range, and only when the range is not blank.
		if ("2".equals(order.get("deliveryType"))) { // 预约送的, 显示预约时间
			String timeRange = ValueUtils.getLocalTimeRange(order.get("hopeSendTime"), order.get("hopeSendTime2"), false);
			if (StringUtils.isNotBlank(timeRange)) {
				text += " ( " + timeRange + " )";
			}
		}
		UIUtils.setText(tv, text);
	}

	/**
	 * Any unknown code, including null, yields an empty string.
	 */
	public static String getPromotionStatusDesc(Object promotionStatus) {
		return "0".equals(promotionStatus) ? "未开始"
				: "1".equals(promotionStatus) ? "立即抢购" : "3".equals(promotionStatus) ? "已购买"
						: "2".equals(promotionStatus) ? "已结束"
								: "4".equals(promotionStatus) ? "不在服务区" : "";
	}

	/**
	 * Same codes as the promotion status, plus "5".
	 */
	public static String getBuyStatusDesc(Object status) {
		return "0".equals(status) ? "未开始"
				: "1".equals(status) ? "去结算" : "3".equals(status) ? "已购买"
						: "2".equals(status) ? "已结束"
								: "4".equals(status) ? "不在服务区" : "5".equals(status) ? "抢完啦" : "";
	}

	/**
	 * Anything other than "2", null included, reads as not completed.
	 */
	public static String getCompletedStatusDesc(Object orderStatus) {
		return "2".equals(orderStatus) ? "已完成" : "未完成";
	}

	public static String getPayTypeDesc(Object payType) {
		return "1".equals(payType) ? "货到付款"
				: "2".equals(payType) ? "货到刷卡"
						: "3".equals(payType) ? "支付宝"
								: "4".equals(payType) ? "微信支付" : "";
	}
	
	public static String getDeliveryTypeDesc(Object deliveryType) {
		return "1".equals(deliveryType) ? "立即送"
				: "2".equals(deliveryType) ? "预约送"
						: "3".equals(deliveryType) ? "自提"
								: "4".equals(deliveryType) ? "云直供" : "";
	}

    /**
     * Only "3" and "4" count as online payment. A code outside 1–4 is neither online nor offline.
     */
    public static boolean isPayOnline(Object payType) {
        return ("3".equals(payType) || "4".equals(payType));
    }

    public static boolean isPayOffline(Object payType) {
        return ("1".equals(payType) || "2".equals(payType));
    }
}
