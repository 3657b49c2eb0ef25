/*
 * Shows an order-confirmation screen and lets the user pick a pay type, a delivery type and a
 * delivery window before paying. Each pick is posted to the order-confirmation call, and the reply
 * fills in the payable amount, the delivery fee, the choice lists, the products and the
 * delivery-time rules. onResume calls init, which rebuilds every list. The click handlers call
 * refresh, which updates only the prices and the rules. The fields payType, deliveryType,
 * hopeSendTime and hopeSendTime2 are shared by all requests through buildParams, so a handler must
 * set them before it sends. The pay button submits through payOrder and then goes on to online
 * payment or to the order-status screen.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torravo.framework.alipay.Alipay;
import com.torravo.framework.ui.dialog.TimeRangeDialog;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.DateFormatUtil;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.Consts;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.utils.OrderUtils;
import com.torravo.jpcf.goldkitchen.utils.PayUtils;
import com.torravo.jpcf.goldkitchen.utils.UI;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also serves as the click listener for the back, pay, goods-banner and delivery-time views;
 * initView registers it on each of them.
 */
public class OrderConfirmFragment extends BaseFragment implements View.OnClickListener {

    private View               rootView;
    private View               back;
    private View               go_pay;
    private ImageView          goods_info_more;
    private View               goods_info_banner;
    private View               goods_info_detail;
    private View               delivery_time_next;

    private TextView           order_amount_total;
    private TextView           delivery_time;
    private TextView           delivery_fee;

    private TextView           order_receiver;
    private TextView           order_receiver_phone;
    private TextView           order_receiver_address;

    private ListView           delivery_type_list;
    private ListView           platform_prod_listview;
    private ListView           pay_type_list;

    private BaseAdapter        deliveryTypeListAdapter;
    private BaseAdapter        platformProductListAdapter;
    private BaseAdapter        payTypeListAdapter;
    LayoutInflater             mInflater;

    /**
     * Comes from the fragment arguments; it is sent with every request and used as the order
     * number for online payment.
     */
    private String             orderId;
    /**
     * URL of the last successful confirmation response, passed to the image loader for each
     * product picture.
     */
    private String             requestUrl;
    /**
     * Payable amount as a string from the last confirmation reply; it is the price given to online
     * payment, and it stays null until a reply arrives.
     */
    private String             payMoney;

    /**
     * Each row holds "deliveryTypeId", "deliveryTypeDesc" and an "isChecked" Boolean, which the
     * adapter casts directly, so every row added needs that flag.
     */
    private List<Map<String, Object>> deliveryTypes  = new ArrayList<Map<String, Object>>();
    /**
     * Rows are the same map objects held in allPayTypes, so setting "isChecked" here also changes
     * the stored entries; init resets the flag on each reply.
     */
    private List<Map<String, Object>> payTypes       = new ArrayList<Map<String, Object>>();
    /**
     * init replaces this reference with the reply's list instead of filling it, and the product
     * adapter reads the field on every call, so it sees the new list after notify.
     */
    private List<Map<String, Object>> platformProdList = new ArrayList<Map<String, Object>>();

    /**
     * Keyed by pay-type constant; built once in initData and looked up by the ids the server
     * returns.
     */
    private Map<String, Map<String, Object>> allPayTypes;
    /**
     * Order total from the arguments, shown until the first confirmation reply replaces it with
     * payMoney.
     */
    private Double             total         = 0d;
    private String             payType       = Consts.Order.PayType.Cash_On_Delivery;

    private String             deliveryType  = Consts.Order.DeliveryType.Reservation_Delivery;
    private String             hopeSendTime  = "";
    private String             hopeSendTime2 = "";

    /**
     * Counts payOrder failures since the last success; the retry rule compares it with 5.
     */
    private int                tryCount      = 0;
    /**
     * Index 0 is today and index 1 is tomorrow; each slot stays null until refreshTimeRules
     * receives a list for that day.
     */
    private String[][][]       timeRules     = new String[2][][];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getDouble yields 0 when the key is missing, so the first shown total is then zero.
            total = args.getDouble("total");
            orderId = args.getString("orderId");
            // The defaults apply when the key is absent or mapped to null, so a caller can pass
            // only some of the choices.
            payType = args.getString("payType", Consts.Order.PayType.Cash_On_Delivery);
            deliveryType = args.getString("deliveryType", Consts.Order.DeliveryType.Reservation_Delivery);
        }
        // Built here in onCreate so that allPayTypes exists before init's reply looks pay types up
        // in it.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_order_confirm, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen fetches the order again and rebuilds
        // all lists.
        init();
    }

    private void initView() {
        // Used by PlatformProdAdapter to inflate product rows.
        mInflater = LayoutInflater.from(context);
        back = rootView.findViewById(R.id.back);
        go_pay = rootView.findViewById(R.id.go_pay);

        goods_info_more = (ImageView) rootView.findViewById(R.id.goods_info_more);
        goods_info_banner = rootView.findViewById(R.id.goods_info_banner);
        goods_info_banner.setOnClickListener(this);

        goods_info_detail = rootView.findViewById(R.id.goods_info_detail);
        // The product details start collapsed; the banner click toggles them together with the
        // arrow icon.
        goods_info_detail.setVisibility(View.GONE);
        delivery_time_next = rootView.findViewById(R.id.delivery_time_next);

        order_amount_total = (TextView) rootView.findViewById(R.id.order_amount_total);
        delivery_time = (TextView) rootView.findViewById(R.id.delivery_time);

        delivery_fee = (TextView) rootView.findViewById(R.id.delivery_fee);

        order_receiver = (TextView) rootView.findViewById(R.id.order_receiver);
        order_receiver_phone = (TextView) rootView.findViewById(R.id.order_receiver_phone);
        order_receiver_address = (TextView) rootView.findViewById(R.id.order_receiver_address);

        // Receiver name, phone and address come from RuntimeContext, not from the confirmation
        // reply.
        order_receiver.setText(RuntimeContext.getUserReceiver());
        order_receiver_phone.setText(RuntimeContext.getUserMobilePhone());
        order_receiver_address.setText(RuntimeContext.getUserReceiveAddress());

        back.setOnClickListener(this);
        go_pay.setOnClickListener(this);
        delivery_time_next.setOnClickListener(this);

        // Placeholder total until the server returns payMoney.
        UIUtils.setPrice(order_amount_total, total);
        platform_prod_listview = ((ListView) rootView.findViewById(R.id.platform_product_list));
        platformProductListAdapter = new PlatformProdAdapter();
        platform_prod_listview.setAdapter(platformProductListAdapter);

        pay_type_list = ((ListView) rootView.findViewById(R.id.pay_type_list));
        payTypeListAdapter = new PayTypeAdapter();
        pay_type_list.setAdapter(payTypeListAdapter);
        pay_type_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the selection single: clear every flag, then mark the tapped row.
                for (Map<String, Object> payTypeItem : payTypes) {
                    payTypeItem.put("isChecked", false);
                }
                payTypes.get(position).put("isChecked", true);

                // "item_type" holds the pay-type constant that buildParams sends.
                payType = payTypes.get(position).get("item_type").toString();

                payTypeListAdapter.notifyDataSetChanged();

                // false keeps the current delivery window; the reply only updates the prices and
                // the time rules.
                refresh(false);
            }
        });

        delivery_type_list = ((ListView) rootView.findViewById(R.id.delivery_type_list));
        deliveryTypeListAdapter = new DeliveryTypeAdapter();
        delivery_type_list.setAdapter(deliveryTypeListAdapter);
        delivery_type_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (Map<String, Object> deliveryTypeItem : deliveryTypes) {
                    deliveryTypeItem.put("isChecked", false);
                }
                Map<String, Object> item = deliveryTypes.get(position);
                item.put("isChecked", true);

                // "deliveryTypeId" is the constant onDeliveryType and buildParams compare against.
                deliveryType = (String) item.get("deliveryTypeId");

                deliveryTypeListAdapter.notifyDataSetChanged();

                // true resets the window to today's first rule for type "2" (tomorrow's when today
                // has none), so the request below carries matching hope times.
                onDeliveryType(deliveryType, true);

                refresh(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBack();
                break;
            case R.id.go_pay:
                payAndGoOrderStatus();
                break;
            case R.id.goods_info_banner:
                UIUtils.toggle(goods_info_detail, goods_info_more, R.drawable.arrow_down, R.drawable.arrow_up);
                break;
            case R.id.delivery_time_next:
                // Only reservation delivery opens the time picker; for the other types the tap
                // does nothing even when the arrow is shown.
                if (Consts.Order.DeliveryType.Reservation_Delivery.equals(deliveryType)) {
                    doSelectTime();
                }
                break;
        }
    }

    private void doSelectTime() {
        // An anonymous TimeRangeDialog: changeTime runs when it needs the current choice, and
        // positive runs on confirm.
        new TimeRangeDialog(context) {

            @Override
            public void changeTime() {
                // The label is always built as day + " " + start + " - " + end, so splitting "今天
                // 10:00 - 12:00" on spaces gives day, start, "-" and end at indexes 0 to 3.
                String[] times = delivery_time.getText().toString().split(" ");
                // Hands the dialog both days' rules and the current day, start and end so it opens
                // on the shown window.
                doChangeTime(OrderConfirmFragment.this.timeRules, times[0], times[1], times[3]);
            }

            @Override
            public void positive() {
                // By the way it is used below, index 0 is the day label, 1 the start "HH:mm" and 2
                // the end "HH:mm".
                String[] time = getData();
                hopeSendTime = "";
                hopeSendTime2 = "";
                Calendar cal = Calendar.getInstance();
                // The tomorrow label moves the date one day ahead, so a start of 10:00 becomes
                // next day's date plus " 10:00".
                if ("明天".equals(time[0])) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                String yyyyMMdd = DateFormatUtil.format(cal.getTime(), "yyyy-MM-dd");
                hopeSendTime = yyyyMMdd + " " + time[1];
                hopeSendTime2 = yyyyMMdd + " " + time[2];

                // Keeps the day + start + " - " + end format that changeTime splits again later.
                delivery_time.setText(time[0] + " " + time[1] + " - " + time[2]);

                // false leaves the window just picked in place; true would reset it to the first
                // rule of the day.
                onDeliveryType(deliveryType, false);

                refresh(false);
            }
        }.show();
    }

    private void payAndGoOrderStatus() {
        // Only AliPay and cash on delivery get past here; any other type toasts and sends nothing.
        if (!isSupportPayType()) {
            UIUtils.toastMsg(context, "暂不支持该支付方式");
            return;
        }
        // Disabled until the callback, so repeated taps cannot submit the order twice.
        go_pay.setClickable(false);
        Map<String, Object> order = buildParams();

        RemoteHelper.create(context).payOrder(order, new Callback<Map<String, Object>>() {

            @Override
            public void failure(RetrofitError error) {
                // Counted on every failure, including those that end in a toast.
                ++tryCount;
                go_pay.setClickable(true);
                // retry up to 5 times when the connection was cut off
                Throwable t = error.getCause();
                // Each retry rebuilds the parameters from the current fields. Five EOF failures in
                // a row bring tryCount to 5, and the fifth shows the toast, so there are at most
                // five attempts.
                if (t != null && t instanceof EOFException && tryCount < 5) {
                    payAndGoOrderStatus();
                } else {
                    UIUtils.toastMsg(context, "支付订单失败");
                }
            }

            @Override
            public void success(Map<String, Object> result, Response response) {
                // A success clears the failure count for the next payment attempt.
                tryCount = 0;
                // Online types go on to goOnlinePay with the reply. Offline types open the
                // order-status screen only when the reply carries a non-blank "orderId". Any other
                // type shows the retry toast.
                if (OrderUtils.isPayOnline(payType)) {
                    goOnlinePay(result);
                } else if (OrderUtils.isPayOffline(payType)) {
                    // The cast means "orderId" must be a CharSequence in the reply map.
                    if (CollectionUtil.isNotEmpty(result) && StringUtils.isNotBlank((CharSequence) result.get("orderId"))) {
                        UI.goOrderStatus(context, result);
                    }
                } else {
                    toastMsg("支付订单失败, 请重试!");
                }
            }
        });
    }

    private void goOnlinePay(Map<String, Object> result) {
        // Only AliPay has an online flow here; every other online type shows the unsupported
        // toast.
        if (Consts.Order.PayType.AliPay.equals(payType)) {
            String productDetail = "";
            // The detail is the first product's name only, and it stays empty when no products
            // came back.
            if (CollectionUtil.isNotEmpty(platformProdList)) {
                productDetail += platformProdList.get(0).get("productName");
            }

            // The price is payMoney from the last confirmation reply, not the argument total, so
            // the amount charged matches what the screen shows.
            Map<String, String> payOrder = new Alipay.OrderBuilder()
                    .putOrderNo(orderId)
                    .putProduct("优厨到家, 放心食品送到家")
                    .putProductDetail(productDetail)
                    .putPrice(payMoney)
                    .build();
            // Passes both the built order and the payOrder reply on to PayUtils.
            PayUtils.alipay(context, payOrder, result);
        } else {
            UIUtils.toastMsg(context, "暂不支持该支付方式");
        }
    }

    private boolean isSupportPayType() {
        // Kept in step with goOnlinePay and the offline branch: AliPay is the only online type
        // with a flow.
        return Consts.Order.PayType.AliPay.equals(payType) || Consts.Order.PayType.Cash_On_Delivery.equals(payType);
    }

    private void init() {
        // Blocks paying until the confirmation reply has set payMoney and the lists.
        go_pay.setClickable(false);
        Map<String, Object> order = buildParams();

        boolean refreshDeliveryTime = true;

        RemoteHelper.create(context).orderConfirmation(order, new Callback<Map<String, Object>>() {

            @Override
            public void failure(RetrofitError error) {
                go_pay.setClickable(true);
                UIUtils.toastMsg(context, "刷新订单信息失败, 请重试!");
            }

            @Override
            public void success(Map<String, Object> result, Response response) {
                go_pay.setClickable(true);

                // Saved for image loading in PlatformProdAdapter.
                requestUrl = response.getUrl();

                // Both the stored amount and the displayed total come from this one reply value.
                payMoney = ValueUtils.getString(result.get("payMoney"));
                UIUtils.setPrice(order_amount_total, payMoney);

                UIUtils.setPrice(delivery_fee, result.get("deliveryFee"));

                // Cleared before refilling so that rows from an earlier reply do not pile up.
                payTypes.clear();
                // The reply's pay type wins, with the current value given as the fallback.
                payType = ValueUtils.getString(result.get("payType"), payType);
                List<Map<String, Object>> payTypeList = (List<Map<String, Object>>) result.get("payTypes");
                // With no list in the reply, only the current pay type is offered, already
                // checked.
                if (CollectionUtil.isEmpty(payTypeList)) {
                    Map<String, Object> payTypeItem = allPayTypes.get(payType);
                    payTypeItem.put("isChecked", true);
                    payTypes.add(payTypeItem);
                } else {
                    // Each "payTypeId" selects the shared map from allPayTypes, and the row whose
                    // "item_type" equals payType is checked.
                    for (Map<String, Object> map : payTypeList) {
                        String key = (String) map.get("payTypeId");
                        Map<String, Object> payTypeItem = allPayTypes.get(key);
                        if (payTypeItem.get("item_type").equals(payType)) {
                            payTypeItem.put("isChecked", true);
                        } else {
                            payTypeItem.put("isChecked", false);
                        }
                        payTypes.add(payTypeItem);
                    }
                }

                payTypeListAdapter.notifyDataSetChanged();

                // Rebuilt the same way as the pay types: clear, take the server's choice, then
                // mark the matching row.
                deliveryTypes.clear();
                deliveryType = ValueUtils.getString(result.get("deliveryType"), deliveryType);
                List<Map<String, Object>> deliveryTypeList = (List<Map<String, Object>>) result.get("deliveryTypes");
                // With no list in the reply, a single checked row is made from the current type
                // and OrderUtils' description of it.
                if (CollectionUtil.isEmpty(deliveryTypeList)) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("deliveryTypeId", deliveryType);
                    item.put("deliveryTypeDesc", OrderUtils.getDeliveryTypeDesc(deliveryType));
                    item.put("isChecked", true);
                    deliveryTypes.add(item);
                } else {
                    // The reply's own maps become rows, with "isChecked" added so the adapter's
                    // Boolean cast works.
                    for (Map<String, Object> item : deliveryTypeList) {
                        if (item.get("deliveryTypeId").equals(deliveryType)) {
                            item.put("isChecked", true);
                        } else {
                            item.put("isChecked", false);
                        }
                        deliveryTypes.add(item);
                    }
                }
                deliveryTypeListAdapter.notifyDataSetChanged();

                // Swaps the reference; the adapter reads platformProdList on each call, so notify
                // picks up the new rows.
                platformProdList = (List<Map<String, Object>>) result.get("orderProduct");
                platformProductListAdapter.notifyDataSetChanged();

                Map<String, Object> deliveryTimeRule = (Map<String, Object>) result.get("deliveryTimeRule");
                // true also sets the window and label from the first rule, the same thing
                // onDeliveryType repeats below for reservation delivery.
                refreshTimeRules(deliveryTimeRule, true);

                // For delivery type "2" this recomputes the window from today's first rule, or
                // tomorrow's when today has none, as refreshTimeRules just did.
                onDeliveryType(deliveryType, refreshDeliveryTime);
            }
        });
    }

    /**
     * Each rule row is [start as "HH:mm", length in whole hours]. Index 0 of timeRules holds
     * today's rows and index 1 holds tomorrow's. A missing list leaves that day's previous rows in
     * place, and so does an empty one for tomorrow; an empty today (late in the day) has no rows.
     */
    private void refreshTimeRules(Map<String, Object> deliveryTimeRule, boolean init) {
        // A missing or empty rule map changes nothing: the old rules, window and label all stay.
        if (!CollectionUtil.isEmpty(deliveryTimeRule)) {
            ArrayList<Object> todayRule = (ArrayList<Object>) deliveryTimeRule.get("today");
            if (todayRule != null) {
                // A present but empty today list gives a zero-length array, which onDeliveryType
                // treats as "use tomorrow".
                timeRules[0] = new String[todayRule.size()][2];
                for (int i = 0; i < todayRule.size(); i++) {
                    ArrayList<Object> timeRule = (ArrayList<Object>) todayRule.get(i);
                    timeRules[0][i][0] = timeRule.get(0).toString();
                    timeRules[0][i][1] = timeRule.get(1).toString();
                }
            }

            ArrayList<Object> tomorrowRule = (ArrayList<Object>) deliveryTimeRule.get("tomorrow");
            // Tomorrow's rows are replaced only by a non-empty list.
            if (CollectionUtil.isNotEmpty(tomorrowRule)) {
                timeRules[1] = new String[tomorrowRule.size()][2];
                for (int i = 0; i < tomorrowRule.size(); i++) {
                    ArrayList<Object> timeRule = (ArrayList<Object>) tomorrowRule.get(i);
                    timeRules[1][i][0] = timeRule.get(0).toString();
                    timeRules[1][i][1] = timeRule.get(1).toString();
                }
            }

            // Only the init call resets the window; refresh passes false so a picked window
            // survives.
            if (init) {
                Calendar cal = Calendar.getInstance();
                if (CollectionUtil.isNotEmpty(todayRule)) {
                    String yyyyMMdd = DateFormatUtil.format(cal.getTime(), "yyyy-MM-dd");
                    ArrayList<Object> timeRule = (ArrayList<Object>) todayRule.get(0);
                    // For a rule ["10:00", "2"], hopeSendTime becomes today's date + " 10:00", two
                    // hours are added, hopeSendTime2 gets " 12:00" and the label reads "今天 10:00 -
                    // 12:00".
                    int limit = Integer.parseInt(timeRule.get(1).toString());
                    hopeSendTime = yyyyMMdd + " " + timeRule.get(0).toString();
                    cal.setTime(DateFormatUtil.parse(hopeSendTime, "yyyy-MM-dd HH:mm"));
                    // The end is found by adding whole hours to the parsed start, so the rule's
                    // second value must parse as an int.
                    cal.add(Calendar.HOUR_OF_DAY, limit);
                    String hm = DateFormatUtil.format(cal.getTime(), "HH:mm");

                    hopeSendTime2 = yyyyMMdd + " " + hm;
                    delivery_time.setText("今天 " + timeRule.get(0) + " - " + hm);
                } else if (CollectionUtil.isNotEmpty(tomorrowRule)) {
                    // No rule is left for today, so the window moves to the first rule of the next
                    // day.
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    String yyyyMMdd = DateFormatUtil.format(cal.getTime(), "yyyy-MM-dd");
                    ArrayList<Object> timeRule = (ArrayList<Object>) tomorrowRule.get(0);
                    int limit = Integer.parseInt(timeRule.get(1).toString());
                    hopeSendTime = yyyyMMdd + " " + timeRule.get(0).toString();
                    cal.setTime(DateFormatUtil.parse(hopeSendTime, "yyyy-MM-dd HH:mm"));
                    cal.add(Calendar.HOUR_OF_DAY, limit);
                    String hm = DateFormatUtil.format(cal.getTime(), "HH:mm");

                    hopeSendTime2 = yyyyMMdd + " " + hm;
                    delivery_time.setText("明天 " + timeRule.get(0) + " - " + hm);
                }
            }
        }
    }

    /**
     * The parameter shadows the field; callers pass the field itself.
     */
    private void onDeliveryType(String deliveryType, boolean refresh) {
        // Store pickup has no time to choose, so the arrow is hidden and the label is fixed text.
        if (Consts.Order.DeliveryType.Picked_Up_In_Stores.equals(deliveryType)) {
            delivery_time.setText("自提");
            UIUtils.hide(delivery_time_next);
        } else if (Consts.Order.DeliveryType.Cloud_Direct_Supply.equals(deliveryType)) {
            UIUtils.show(delivery_time_next);
            delivery_time.setText("预计2天左右送达");
        } else if (Consts.Order.DeliveryType.Immediately_Delivery.equals(deliveryType)) {
            UIUtils.show(delivery_time_next);
            delivery_time.setText("预计30分钟左右送达");
        } else if (Consts.Order.DeliveryType.Reservation_Delivery.equals(deliveryType)) {
            UIUtils.show(delivery_time_next);
            // With false, the window and label set earlier, such as one picked in the dialog, are
            // kept.
            if (refresh) {
                // Today's first rule, or tomorrow's first when today has none left.
                int day = timeRules[0] == null || timeRules[0].length == 0 ? 1 : 0;
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, day);
                String yyyyMMdd = DateFormatUtil.format(cal.getTime(), "yyyy-MM-dd");
                // Always the first row of the chosen day. For example, an empty today with
                // tomorrow's rows [["09:00","3"]] gives day 1, begin "09:00" and end "12:00".
                String begin = timeRules[day][0][0];
                int limit = Integer.parseInt(timeRules[day][0][1]);
                hopeSendTime = yyyyMMdd + " " + begin;
                cal.setTime(DateFormatUtil.parse(hopeSendTime, "yyyy-MM-dd HH:mm"));
                cal.add(Calendar.HOUR_OF_DAY, limit);
                String hm = DateFormatUtil.format(cal.getTime(), "HH:mm");

                hopeSendTime2 = yyyyMMdd + " " + hm;
                // Same label format that the dialog's changeTime splits.
                delivery_time.setText((day == 0 ? "今天 " : "明天 ") + begin + " - " + hm);
            }
        } else {
            UIUtils.hide(delivery_time_next);
        }
    }

    /**
     * Unlike init, leaves the choice lists and products alone and updates only the amounts and the
     * time rules.
     */
    private void refresh(boolean refreshDeliveryTime) {
        go_pay.setClickable(false);
        Map<String, Object> order = buildParams();

        RemoteHelper.create(context).orderConfirmation(order, new Callback<Map<String, Object>>() {

            @Override
            public void failure(RetrofitError error) {
                go_pay.setClickable(true);
                UIUtils.toastMsg(context, "刷新订单信息失败, 请重试!");
            }

            @Override
            public void success(Map<String, Object> result, Response response) {
                go_pay.setClickable(true);

                requestUrl = response.getUrl();

                payMoney = ValueUtils.getString(result.get("payMoney"));
                // Shows the raw reply value, while payMoney stores it as a string for payment.
                UIUtils.setPrice(order_amount_total, result.get("payMoney"));
                UIUtils.setPrice(delivery_fee, result.get("deliveryFee"));

                Map<String, Object> deliveryTimeRule = (Map<String, Object>) result.get("deliveryTimeRule");
                // false keeps the current window, so the user's pick is not overwritten by the
                // first rule.
                refreshTimeRules(deliveryTimeRule, false);

                // When true, the window would be recomputed from the refreshed rules.
                if (refreshDeliveryTime) {
                    onDeliveryType(deliveryType, refreshDeliveryTime);
                }
            }
        });

    }

    /**
     * A fresh map for each request, read from the shared fields at call time; the hope times are
     * empty strings until a window is set.
     */
    private Map<String, Object> buildParams() {
        Map<String, Object> order = new HashMap<String, Object>();

        order.put("orderId", orderId);
        order.put("payType", payType);
        order.put("deliveryType", deliveryType);
        order.put("hopeSendTime", hopeSendTime);
        order.put("hopeSendTime2", hopeSendTime2);
        return order;
    }

    /**
     * Four pay types are known. Server replies pick among them by key but never add new ones.
     */
    private void initData() {
        allPayTypes = new HashMap<String, Map<String, Object>>();
        allPayTypes.put(Consts.Order.PayType.Cash_On_Delivery, addItem(R.drawable.pay_cash, "货到付款", Consts.Order.PayType.Cash_On_Delivery));
        allPayTypes.put(Consts.Order.PayType.Cash_Card_On_Delivery, addItem(R.drawable.pay_card, "货到刷卡", Consts.Order.PayType.Cash_Card_On_Delivery));
        allPayTypes.put(Consts.Order.PayType.AliPay, addItem(R.drawable.pay_alipay, "支付宝", Consts.Order.PayType.AliPay));
        allPayTypes.put(Consts.Order.PayType.WeChartPay, addItem(R.drawable.pay_wechart, "微信", Consts.Order.PayType.WeChartPay));
    }

    /**
     * The three keys are read by PayTypeAdapter and by the pay-type click handler.
     */
    private Map<String, Object> addItem(int itemPic, String itemTypeName, String itemType) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("item_icon", itemPic);
        item.put("item_type", itemType);
        item.put("item_type_name", itemTypeName);
        return item;
    }

    /**
     * Caches the row's views in the view tag so that recycled rows skip findViewById.
     */
    static class GoodsViewHolder {
        public TextView  goodsName;
        public TextView  goodsPrice;
        public TextView  goodsNum;
        public ImageView goodsPic;

        public GoodsViewHolder(View view) {
            goodsName = (TextView) view.findViewById(R.id.my_order_goods_name);
            goodsPrice = (TextView) view.findViewById(R.id.my_order_goods_price);
            goodsNum = (TextView) view.findViewById(R.id.my_order_goods_num);
            goodsPic = (ImageView) view.findViewById(R.id.my_order_goods_pic);
        }
    }

    /**
     * Holds the name and radio of a plain choice row, shared with delivery types.
     */
    static class ChoiseViewHolder {

        public TextView    choise_name;
        public RadioButton choise_radio;

        public ChoiseViewHolder(View view) {
            choise_name = (TextView) view.findViewById(R.id.choise_name);
            choise_radio = (RadioButton) view.findViewById(R.id.choise_radio);
        }

    }

    /**
     * Same as ChoiseViewHolder plus an icon, used for pay-type rows.
     */
    static class IconChoiseViewHolder {

        public ImageView   choise_icon;
        public TextView    choise_name;
        public RadioButton choise_radio;

        public IconChoiseViewHolder(View view) {
            choise_icon = (ImageView) view.findViewById(R.id.choise_icon);
            choise_name = (TextView) view.findViewById(R.id.choise_name);
            choise_radio = (RadioButton) view.findViewById(R.id.choise_radio);
        }

    }

    /**
     * Renders deliveryTypes; selection comes from each row's "isChecked" flag, not from the
     * ListView's checked state.
     */
    class DeliveryTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deliveryTypes.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return deliveryTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ChoiseViewHolder holder;
            if (view == null) {
                // Inflated without a parent, so the row uses the ListView's default layout params.
                view = LayoutInflater.from(context).inflate(R.layout.item_choise, null);
                holder = new ChoiseViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ChoiseViewHolder) view.getTag();
            }

            Map<String, Object> item = deliveryTypes.get(position);
            holder.choise_name.setText((String) item.get("deliveryTypeDesc"));
            // The radio only shows the state and is not clickable, so taps reach the list's
            // item-click handler, which keeps the selection single.
            holder.choise_radio.setClickable(false);
            holder.choise_radio.setChecked((Boolean) item.get("isChecked"));
            return view;
        }
    }

    /**
     * Renders payTypes with icon, name and radio from the allPayTypes entries.
     */
    class PayTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return payTypes.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return payTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            IconChoiseViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_choise_with_icon, null);
                holder = new IconChoiseViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (IconChoiseViewHolder) view.getTag();
            }

            Map<String, Object> item = payTypes.get(position);
            // "item_icon" holds the drawable resource id stored by addItem.
            holder.choise_icon.setImageResource((Integer) item.get("item_icon"));
            holder.choise_name.setText((String) item.get("item_type_name"));
            holder.choise_radio.setClickable(false);
            holder.choise_radio.setChecked((Boolean) item.get("isChecked"));
            return view;
        }
    }

    /**
     * Renders the order's products from platformProdList, read fresh on every call.
     */
    class PlatformProdAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            GoodsViewHolder vh;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_order_goods, null);
                vh = new GoodsViewHolder(view);
                view.setTag(vh);
            } else {
                vh = (GoodsViewHolder) view.getTag();
            }

            Map<String, Object> map = platformProdList.get(position);
            UIUtils.setText(vh.goodsName, map.get("productName"));
            UIUtils.setGoodsNumX(vh.goodsNum, map.get("count"));
            UIUtils.setPrice(vh.goodsPrice, map.get("price"));
            // Pictures are loaded from the product's "picIdList" with the last confirmation
            // response URL, so they depend on requestUrl being set.
            UIUtils.loadImageFirst(context, vh.goodsPic, requestUrl, map.get("picIdList"));
            return view;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Counts the current list, so after init swaps platformProdList, the notify call shows
            // the new size.
            return platformProdList.size();
        }
    }
}
