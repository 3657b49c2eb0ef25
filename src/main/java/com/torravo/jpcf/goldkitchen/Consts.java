/*
 * Groups the string and integer codes the app compares against, mostly order states and goods
 * promotion states, in nested interfaces that serve as namespaces. Order, payment, delivery and
 * dispatch codes are strings such as "1", so they are matched by string equality rather than
 * numerically. The same digit means different things in different groups: "4" is a completed send
 * status but a WeChat payment type.
 */
package com.torravo.jpcf.goldkitchen;

public interface Consts {

    interface Order {

        /**
         * Codes for how an order is paid, from cash on delivery to online wallets.
         */
        interface PayType{
            String Cash_On_Delivery = "1"; // 货到付款
            String Cash_Card_On_Delivery = "2";	// 货到刷卡
            String AliPay = "3";				// 支付宝支付
            String WeChartPay = "4";			// 微信支付
        }

        interface PayStatus{
            String To_Pay = "1";			// 待付款
            String Pay_To_Be_Confirmed = "2"; // 已付款(待确认)
            String Paid = "3";				// 已支付
        }

        interface ConfirmReceiveStatus{
            String No_Receive = "1"; 		// 未收货
            String Received = "2"; 			// 已收货
        }

        interface SendStatus{
            String Ordered = "1";             // 已下单
            String Stocking	 = "2"; 			// 备货中
            String Delivery = "3"; 			// 配送中
            String Complated = "4"; 			// 已送达
        }

        interface DeliveryType{
            String Immediately_Delivery = "1"; 		// 即刻送达
            String Reservation_Delivery = "2"; 		// 预约送达
            String Picked_Up_In_Stores = "3"; 				// 到店自取
            String Cloud_Direct_Supply  = "4";      //云直供
        }

        /**
         * Complated here is "2", while SendStatus.Complated is "4"; the two must not be mixed up.
         */
        interface OrderStatus{
            String NoComplated = "1"; 		// 进行中
            String Complated = "2"; 			// 已送达
        }

        interface OrderType{
            String Around_Delivery = "1"; 		// 周边配送
            String Cloud_Direct_Supply = "2";		// 云直供
        }

        interface DispatchStatus{
            String DispatchDoing = "1"; 		// 配送中
            String DispatchComplated = "2"; 	// 送达
        }
    }

    /**
     * Promotion statuses count from "0", unlike the order codes, which start at "1".
     */
    interface Promotion{	//促销活动状态
        interface Status{
            String NotStarted = "0"; 		// 即将开始(促销活动时间未到)
            String PanicBuying = "1"; 		// 疯狂抢购(活动进行中)
            String Finished = "2"; 			// 已经结束(活动已经结束)
            String Purchased = "3"; 		// 已经购买(当前订单提交成功)
            String NotInServiceArea = "4";  // 不在服务范围
        }
    }

    interface CloudDirectSupply{  //云直供商品状态
        /**
         * Repeats the Promotion status codes and adds Sold_Out ("5") for goods the dealer has
         * oversold.
         */
        interface Status{
            String NotStarted = "0";
            String PanicBuying = "1";
            String Finished = "2";
            String Purchased = "3";
            String NotInServiceArea = "4";  // 不在服务范围
            String Sold_Out = "5"; // 经销商超卖，卖光
        }
    }

    /**
     * Integer result codes for activity results; LoginActivity passes LOGIN_SUCCESS to setResult
     * after a successful login.
     */
    interface ResultCode{
        int LOGIN_BACK = 201;
        int LOGIN_SUCCESS = 202;
    }
}
