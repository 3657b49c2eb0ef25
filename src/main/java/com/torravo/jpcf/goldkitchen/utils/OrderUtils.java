/*
 * Turns order, promotion, purchase, payment and delivery codes into Chinese display labels by
 * testing them with equals against Consts constants. Because the constant is the receiver of each
 * equals call, a null or unknown code simply matches nothing. In that case the label is the empty
 * string, except getCompletedStatusDesc, which returns "未完成". setDeliveryType combines the
 * delivery label with the hoped-for time range and writes the result into a TextView.
 */
package com.torravo.jpcf.goldkitchen.utils;

import android.widget.TextView;

import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.Consts;

import java.util.Map;

public class OrderUtils {

	/**
	 * Example: for a reservation order with a non-blank range R, the text becomes "预约送 ( R )".
	 * Other delivery types, or a blank range, show only the label.
	 */
	public static void setDeliveryType(TextView tv, Map<String, Object> order) {
		String text = getDeliveryTypeDesc(order.get("deliveryType"));
		if (Consts.Order.DeliveryType.Reservation_Delivery.equals(order.get("deliveryType"))) { // 预约送的, 显示预约时间
			String timeRange = ValueUtils.getLocalTimeRange(order.get("hopeSendTime"), order.get("hopeSendTime2"), false);
			if (StringUtils.isNotBlank(timeRange)) {
				text += " ( " + timeRange + " )";
			}
		}
		UIUtils.setText(tv, text);
	}

	/**
	 * The checks run in order and the first match wins, so a code that matches none of the five
	 * gives "".
	 */
	public static String getPromotionStatusDesc(Object promotionStatus) {
		return Consts.Promotion.Status.NotStarted.equals(promotionStatus) ? "未开始"
				: Consts.Promotion.Status.PanicBuying.equals(promotionStatus) ? "立即抢购" : Consts.Promotion.Status.Purchased.equals(promotionStatus) ? "已购买"
						: Consts.Promotion.Status.Finished.equals(promotionStatus) ? "已结束"
								: Consts.Promotion.Status.NotInServiceArea.equals(promotionStatus) ? "不在服务区" : "";
	}

	/**
	 * Uses the CloudDirectSupply status set: PanicBuying reads "去结算" instead of "立即抢购", and
	 * Sold_Out adds "抢完啦".
	 */
	public static String getBuyStatusDesc(Object status) {
		return Consts.CloudDirectSupply.Status.NotStarted.equals(status) ? "未开始"
				: Consts.CloudDirectSupply.Status.PanicBuying.equals(status) ? "去结算" : Consts.CloudDirectSupply.Status.Purchased.equals(status) ? "已购买"
						: Consts.CloudDirectSupply.Status.Finished.equals(status) ? "已结束"
								: Consts.CloudDirectSupply.Status.NotInServiceArea.equals(status) ? "不在服务区" : Consts.CloudDirectSupply.Status.Sold_Out.equals(status) ? "抢完啦" : "";
	}

	/**
	 * Only Complated gives "已完成". Every other value, null included, gives "未完成".
	 */
	public static String getCompletedStatusDesc(Object orderStatus) {
		return Consts.Order.OrderStatus.Complated.equals(orderStatus) ? "已完成" : "未完成";
	}

	public static String getPayTypeDesc(Object payType) {
		return Consts.Order.PayType.Cash_On_Delivery.equals(payType) ? "货到付款"
				: Consts.Order.PayType.Cash_Card_On_Delivery.equals(payType) ? "货到刷卡"
						: Consts.Order.PayType.AliPay.equals(payType) ? "支付宝"
								: Consts.Order.PayType.WeChartPay.equals(payType) ? "微信支付" : "";
	}
	
	public static String getDeliveryTypeDesc(Object deliveryType) {
		return Consts.Order.DeliveryType.Immediately_Delivery.equals(deliveryType) ? "立即送"
				: Consts.Order.DeliveryType.Reservation_Delivery.equals(deliveryType) ? "预约送"
						: Consts.Order.DeliveryType.Picked_Up_In_Stores.equals(deliveryType) ? "自提"
								: Consts.Order.DeliveryType.Cloud_Direct_Supply.equals(deliveryType) ? "云直供" : "";
	}

    /**
     * This and isPayOffline each cover two pay types. A code outside those four, or null, is false
     * for both, so they are not opposites.
     */
    public static boolean isPayOnline(Object payType) {
        return (Consts.Order.PayType.AliPay.equals(payType) || Consts.Order.PayType.WeChartPay.equals(payType));
    }

    public static boolean isPayOffline(Object payType) {
        return (Consts.Order.PayType.Cash_On_Delivery.equals(payType) || Consts.Order.PayType.Cash_Card_On_Delivery.equals(payType));
    }
}
