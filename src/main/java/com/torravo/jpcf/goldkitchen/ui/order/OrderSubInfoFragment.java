/*
 * Shows one sub-order's goods, item count, total price and delivery fee, reloading them from
 * RemoteHelper.orderSubInfo each time the fragment resumes. Arguments read in onCreate set the
 * title and choose whether the bottom button is a grey status label or a live confirm-receipt
 * button, so initView must run after onCreate. The list adapter reads the data field whenever it
 * draws, so refresh replaces that field and calls notifyDataSetChanged to show new rows. After
 * each load, the banner view is moved between two holder groups depending on how many rows fit on
 * the screen.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrderSubInfoFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private LayoutInflater mInflater;
    private TextView title;
    private ListView goods_list;
    private View back;
    private TextView btn_confirm_receive;

    private TextView order_total_goods_num;
    private TextView order_total_price;
    private TextView delivery_fee;
    
    private ViewGroup order_confirm_banner;
    private ViewGroup order_confirm_banner1;
    private ViewGroup order_confirm_banner2;

    /**
     * Starts empty so getCount is 0 before the first load; refresh swaps in a new list reference
     * rather than filling this one.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private String orderId;
    private String subOrderId;
    private String status;
    private String endpointName;
    private BaseAdapter adapter;
    /**
     * Stays false when there are no arguments, and Bundle.getBoolean also gives false for a
     * missing key, so the button then acts only as a status label.
     */
    private Boolean forConfirm = false;
    /**
     * URL of the last successful sub-order response, passed with each row's picIdList to
     * UIUtils.loadImageFirst.
     */
    private String requestUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every id stays null, and the request in refresh is sent with null ids.
        Bundle bundle = getArguments();
        if (bundle != null) {
            orderId = bundle.getString("orderId");
            subOrderId = bundle.getString("subOrderId");
            endpointName = bundle.getString("endpointName");
            status = bundle.getString("status");
            forConfirm = bundle.getBoolean("forConfirm");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sub_info, container,
                false);
        mInflater = inflater;
        // Builds the views and the adapter that refresh's callback writes into, so the first
        // refresh in onResume finds them ready.
        initView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen reloads the sub-order.
        refresh();
    }

    private void initView() {
        back = rootView.findViewById(R.id.back);
        back.setOnClickListener(this);
        
        btn_confirm_receive = (TextView)rootView.findViewById(R.id.btn_confirm_receive);
        // In status mode the button shows the status text in grey and is made unclickable; no
        // listener is attached.
        if(!forConfirm) {
            btn_confirm_receive.setText(status);
            btn_confirm_receive.setTextColor(context.getResources().getColor(R.color.text_light_gray));
            btn_confirm_receive.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
            btn_confirm_receive.setClickable(false);
        } else {
            btn_confirm_receive.setOnClickListener(this);
        }
        
        title = (TextView) rootView.findViewById(R.id.title);
        if(StringUtils.isNotBlank(endpointName)) {
            title.setText(endpointName);
        }

        order_total_price = (TextView) rootView
                .findViewById(R.id.order_total_price);
        order_total_goods_num = (TextView) rootView
                .findViewById(R.id.order_total_goods_num);
        delivery_fee = (TextView) rootView.findViewById(R.id.delivery_fee);
        order_confirm_banner1 = (ViewGroup)rootView.findViewById(R.id.order_confirm_banner1);
        order_confirm_banner2 = (ViewGroup)rootView.findViewById(R.id.order_confirm_banner2);
        order_confirm_banner = (ViewGroup)rootView.findViewById(R.id.order_confirm_banner);

        goods_list = (ListView) rootView.findViewById(R.id.goods_list);
        // Rows are built from the data field at draw time, so the adapter always follows the list
        // that refresh last stored.
        adapter = new BaseAdapter() {

            public View getView(int position, View convertView, ViewGroup parent) {
                GoodsViewHolder holder = null;
                if(convertView == null) {
                    // A new row is inflated only when there is no recycled view; its holder is
                    // kept in the tag so later binds skip the findViewById lookups.
                    convertView = mInflater.inflate(R.layout.item_order_goods, null);
                    holder = new GoodsViewHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (GoodsViewHolder)convertView.getTag();
                }
                
                // position is always below data.size(), because getCount reads the same list.
                Map<String, Object> temp = data.get(position);
                UIUtils.setText(holder.goodsName, ValueUtils.getString(temp.get("productName")));
                UIUtils.setGoodsNumX(holder.goodsNum, ValueUtils.getString(temp.get("count")));
                UIUtils.setPrice(holder.goodsPrice, ValueUtils.getString(temp.get("price")));
                
                UIUtils.loadImageFirst(context, holder.goodsPic, requestUrl, temp.get("picIdList"));
                
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Rows have no ids or item objects, and no item click listener is set on this
                // list.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return data.size();
            }
        };
        goods_list.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back:
            onBack();
            break;
        case R.id.btn_confirm_receive:
            if(forConfirm) {
                orderReceipt();
            } else {
                // Only reached in status mode, where the button was already made unclickable in
                // initView.
                btn_confirm_receive.setClickable(false);
            }
            
            break;
        default:
            break;
        }
    }
    
    private void orderReceipt() {
        // Disabled before the request so repeated taps cannot send a second receipt while one is
        // pending; only failure enables it again.
        btn_confirm_receive.setClickable(false);
        RemoteHelper.create(context).orderReceipt(subOrderId, new Callback<Response>() {

            @Override
            public void failure(RetrofitError error) {
                UIUtils.toastMsg(context, endpointName + "确认收货失败");
                btn_confirm_receive.setClickable(true);
            }

            @Override
            public void success(Response orderReceiptResponse,
                    Response response) {
                UIUtils.toastMsg(context, endpointName + "确认收货成功");
                // On success the screen closes, so the button is not re-enabled.
                onBack();                
            }
        });
    }
    
    private void refresh() {
        RemoteHelper.create(context).orderSubInfo(orderId, subOrderId,
                new Callback<Map<String, Object>>() {
                    public void success(Map<String, Object> results,
                            Response response) {
                        // A null or empty answer leaves the previous rows, totals and banner
                        // position unchanged.
                        if (CollectionUtil.isNotEmpty(results)) {
                            requestUrl = response.getUrl();
                            
                            // A missing orderProduct becomes an empty list, so getCount returns 0
                            // instead of failing on null.
                            data = (List<Map<String, Object>>) results
                                    .get("orderProduct");
                            if(data == null) {
                                data = new ArrayList<Map<String, Object>>();
                            }
                            
                            UIUtils.setPrice(delivery_fee,
                                    results.get("deliveryFee"));
                            UIUtils.setPrice(order_total_price,
                                    results.get("payMoney"));
                            UIUtils.setInt(order_total_goods_num,
                                    results.get("allCount"));
                            adapter.notifyDataSetChanged();
                            
                            // One row is taken as 64 density-independent units in pixels, e.g.
                            // density 2.0 gives 128.
                            int itemHeight = (int)(RuntimeContext.density * 64);
                            // Rows that fit between the title and the banner, e.g. (1920 − 200 −
                            // 120) / 128 = 12 rows on a 1920-pixel screen; it uses whatever
                            // heights the views have at this moment.
                            int listViewMaxItems = (RuntimeContext.screenHeight - order_confirm_banner.getHeight() - title.getBottom()) / itemHeight;
                            
                            ViewParent tempParent = order_confirm_banner.getParent();
                            // With at least that many rows the banner goes into banner1, otherwise
                            // into banner2. Each move runs only when the banner sits in the other
                            // holder, because a View can have one parent at a time and must be
                            // removed before addView.
                            if(data.size() >= listViewMaxItems) {
                                if(tempParent.equals(order_confirm_banner2)) {
                                    order_confirm_banner2.removeView(order_confirm_banner);
                                    order_confirm_banner2.setVisibility(View.GONE);
                                    order_confirm_banner1.addView(order_confirm_banner);
                                    order_confirm_banner1.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if(tempParent.equals(order_confirm_banner1)) {
                                    order_confirm_banner1.removeView(order_confirm_banner);
                                    order_confirm_banner1.setVisibility(View.GONE);
                                    order_confirm_banner2.addView(order_confirm_banner);
                                    order_confirm_banner2.setVisibility(View.VISIBLE);
                                }
                            }
                        }   
                    }

                    public void failure(RetrofitError error) {
                        // The rows already shown stay on screen.
                        UIUtils.toastMsg(context, "获取子订单信息失败, 请重试!");
                    }
                });
    }

    /**
     * Caches the four child views of one goods row for reuse by getView.
     */
    static class GoodsViewHolder {
        public TextView goodsName;
        public TextView goodsPrice;
        public TextView goodsNum;
        public ImageView goodsPic;
        
        public GoodsViewHolder(View view) {
            goodsName = (TextView) view.findViewById(R.id.my_order_goods_name);
            goodsPrice = (TextView) view.findViewById(R.id.my_order_goods_price);
            goodsNum = (TextView) view.findViewById(R.id.my_order_goods_num);
            goodsPic = (ImageView) view.findViewById(R.id.my_order_goods_pic);
        }
    }
}
