/*
 * Shows the user's shopping cart as a pull-to-refresh swipe list with a delivery-address header,
 * and lets the user select, re-count, delete and check out items while a running total is kept.
 * Each refresh (on resume, on pull, or after an address pick) fetches the products for the user's
 * coordinates, or for the default address's coordinates when none are stored, then reconciles the
 * locally stored id-to-count map with them. Three maps keyed by cart-item id are shared by the
 * adapter and the handlers: counts, selection and deliverability. Selection and count edits in the
 * list finish in calcTotalAmount, which recomputes total and hasSelected. The bottom button either
 * deletes the selected items (edit mode) or submits an order and opens the confirmation screen.
 */
package com.torravo.jpcf.goldkitchen.ui.shopcart;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshSwipeMenuListView;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenu;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuCreator;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuItem;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuListView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.api.module.ShoppingCartProduct;
import com.torravo.jpcf.goldkitchen.ui.AddressAddFragment;
import com.torravo.jpcf.goldkitchen.ui.AddressDialogFragment;
import com.torravo.jpcf.goldkitchen.ui.order.OrderConfirmFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 功能描述: 购物车
 */
public class ShoppingcartWithoutShopFragment extends BaseFragment implements View.OnClickListener {
    private PullToRefreshSwipeMenuListView mPullRefreshListView;
    private SwipeMenuListView listview;
    private View headAddressView;
    private LayoutInflater mInflater;
    /**
     * Products from the latest successful fetch; the adapter reads it by position, and the fetch
     * callback replaces the reference with the list it received.
     */
    private List<ShoppingCartProduct> goods = new ArrayList<ShoppingCartProduct>();
    private View emptyView;
    private BaseAdapter adapter;
    /**
     * Cart-item id to chosen quantity, taken from RuntimeContext in initData; it is null until
     * then, so initData must run before any row binds or the total is computed. Counts changed
     * with + and - live here and are what goes into an order.
     */
    private Map<String, Integer> shoppingCartInfo = null;
    /**
     * Cart-item id to checked state. calcTotalAmount, goPay and getView unbox these values, so
     * each id in goods needs an entry; the fetch callback supplies them, true for deliverable
     * items and false otherwise.
     */
    private Map<String, Boolean> selectedGoods = new HashMap<String, Boolean>();
    /**
     * Cart-item id to whether the item is deliverable; checkGoods and checkAll skip ids mapped to
     * false. Entries are overwritten per id on each fetch and cleared on failure, not rebuilt.
     */
    private Map<String, Boolean> inSendRange = new HashMap<String, Boolean>();
    private View shoppingCartView;
    private View back;
    /**
     * From the argument backShow; shows the back button and makes the empty-cart button finish the
     * activity instead of calling goHome, so with false the host must be a MainActivity.
     */
    private boolean backShow = false;
    /**
     * True while the bottom button acts as delete; flipped by btn_right and forced back to false
     * by initView when the cart becomes empty.
     */
    private boolean isEditMode = false;
    private TextView order_receiver;
    private TextView order_receiver_phone;
    private TextView order_receiver_address;
    /**
     * Sum of count times discount price over the selected items, recomputed from zero by
     * calcTotalAmount and handed to the confirmation screen after an order.
     */
    private Double total = 0.0d;
    private CheckBox order_amount_checkbox;
    private TextView order_amount_total;
    private TextView go_pay;
    private TextView btn_right;
    /**
     * Second value of the fetch success callback, used as the base for loading each row's first
     * picture.
     */
    private String requestUrl;
    /**
     * Set by calcTotalAmount when at least one item is checked; goPay refuses both delete and
     * checkout while it is false.
     */
    private boolean hasSelected = false;
    private ProgressDialog progress;
    /**
     * Delete requests still pending in a batch: goPay resets it to 0 and adds one per request,
     * each callback subtracts one, and the progress dialog closes when it reaches zero.
     */
    private int taskCount = 0;
    private View order_amount_banner;
    private View shopping_cart_address_banner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional; without them backShow stays false.
        Bundle extras = getArguments();
        if (extras != null) {
            backShow = extras.getBoolean("backShow", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates from the host context rather than the supplied inflater and with no parent, so
        // container plays no part in the layout's parameters.
        mInflater = LayoutInflater.from(context);
        shoppingCartView = mInflater.inflate(R.layout.fragment_shopping_cart_without_shop, null);
        // Views must be wired before the first refresh, which happens in onResume, not here;
        // initData only loads the local count map.
        initShoppingCartView();
        initData();

        // Login attempt whose result handler overrides nothing, so nothing in this fragment reacts
        // to its outcome.
        RuntimeContext.tryLogin(context, true, new GkResult<Object>() {

        });

        return shoppingCartView;
    }

    /**
     * Switches between the empty state and the cart UI based on goods. The empty view is added to
     * the list's parent only when no view with R.id.empty_textview is found there, and removed
     * again once goods exist, so repeated calls do not stack it. An empty cart also leaves edit
     * mode and hides btn_right, so deletion cannot be started on nothing.
     */
    private void initView() {
        ViewGroup parent = (ViewGroup) listview.getParent();
        if (CollectionUtil.isEmpty(goods)) {
            if (parent.findViewById(R.id.empty_textview) == null) {
                parent.addView(emptyView);
            }
            emptyView.setVisibility(View.VISIBLE);
            order_amount_banner.setVisibility(View.GONE);
            shopping_cart_address_banner.setVisibility(View.GONE);

            isEditMode = false;
            onEdit();

            btn_right.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            order_amount_banner.setVisibility(View.VISIBLE);
            shopping_cart_address_banner.setVisibility(View.VISIBLE);

            parent.removeView(emptyView);

            btn_right.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the add-address or order screens shows the
        // current address and a freshly fetched cart.
        initAddressAndRefresh();
    }

    private void initAddressAndRefresh() {
        if (RuntimeContext.isExistsUserAddress()) {
            order_receiver.setText(RuntimeContext.getUserReceiver());
            order_receiver_phone.setText(RuntimeContext.getUserMobilePhone());
            order_receiver_address.setText(RuntimeContext.getUserReceiveAddress());
        }

        refreshShoppingCart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the cart counts whenever the fragment leaves the foreground, so quantity edits
        // made with + and - are kept.
        RuntimeContext.saveShoppingCartGoods();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBack();
                break;
            case R.id.btn_right:
                // Only the mode and labels change; the rows stay as they are.
                isEditMode = !isEditMode;
                onEdit();
                break;
            case R.id.go_pay:
                goPay();
                break;
            case R.id.order_amount_checkbox:
                checkAll();
                break;
        }
    }

    /**
     * Relabels the bottom button (delete vs. checkout) and btn_right (done vs. edit); goPay reads
     * isEditMode to pick the action, so labels and behaviour must be updated together.
     */
    private void onEdit() {
        if (isEditMode) {
            go_pay.setText("删除");
            btn_right.setText("完成");
        } else {
            go_pay.setText("去结算");
            btn_right.setText("编辑");
        }
    }

    /**
     * Opens the address picker; a pick becomes the session address in RuntimeContext, fills the
     * header rows and reloads the cart.
     */
    private void showDialogSelectAddress() {
        AddressDialogFragment adf = new AddressDialogFragment();
        adf.setListener(new AddressDialogFragment.AddressDialogListener() {
            @Override
            public void onSelectAddress(Address address) {
                RuntimeContext.setUserAddress(address);
                order_receiver.setText(address.getReceiver());
                order_receiver_phone.setText(address.getMobilePhone());
                order_receiver_address.setText(address.getAddress());

                refreshShoppingCart();
            }
        });
        adf.show(fm, "adf");
    }

    /**
     * In edit mode deletes every selected item with one request each; otherwise builds an order
     * from the selected items and submits it. Both paths first require hasSelected, which only
     * calcTotalAmount sets.
     */
    private void goPay() {
        if (isEditMode) {
            if (hasSelected) {
                // The dialog is not cancelable (last argument false) and is closed only by the
                // delete callbacks once taskCount returns to zero.
                progress = ProgressDialog.show(context, "请稍候", "正在删除购物车商品...", false, false);
                taskCount = 0;
                for (ShoppingCartProduct prod : goods) {
                    boolean isSelected = selectedGoods.get(prod.getId());
                    if (isSelected) {
                        taskCount += 1;
                        removeGoodsFromShoppingCart(prod);
                    }
                }
                // Edit mode stays on; this only reapplies the delete labels.
                onEdit();
            } else {
                toastMsg("请选择要删除的商品");
            }
            return;
        }

        if (hasSelected) {
            // Double negative: the order is built only when a user address exists; otherwise the
            // user is sent to add one.
            if (!RuntimeContext.isNotExistsUserAddress()) {
                // Request body shape is {address: {addressId}, shoppingCartList: [{productId,
                // franchiserId, id, count}, ...]}; the address travels only as its id.
                Map<String, Object> order = new HashMap<>();
                Map<String, Object> address = new HashMap<>();
                address.put("addressId", RuntimeContext.getUserAddressId());
                order.put("address", address);

                final List<Map<String, Object>> orderGoods = new ArrayList<>();
                for (ShoppingCartProduct product : goods) {
                    String shoppingCartId = product.getId();
                    boolean isSelected = selectedGoods.get(shoppingCartId);
                    if (isSelected) {
                        Map<String, Object> productParams = new HashMap<>();
                        productParams.put("productId", product.getProductId());
                        productParams.put("franchiserId", product.getFranchiserId());
                        productParams.put("id", product.getId());
                        // Quantity comes from the local count map, not the product's server count,
                        // so edits made with + and - are what get ordered.
                        productParams.put("count", shoppingCartInfo.get(shoppingCartId));
                        orderGoods.add(productParams);
                    }
                }

                if (CollectionUtil.isEmpty(orderGoods)) {
                    toastMsg("请选择要结算的商品");
                    return;
                }

                order.put("shoppingCartList", orderGoods);
                RemoteHelper.create(context).addOrder(order, new Callback<Map<String, String>>() {
                    @Override
                    public void failure(RetrofitError error) {
                        UIUtils.toastMsg(context, "生成订单失败");
                    }

                    @Override
                    public void success(Map<String, String> result, Response response) {
                        // Ordered ids leave the local count map and the map is persisted at once;
                        // the list itself is reloaded by onResume when the user returns.
                        for (Map<String, Object> orderGoodsItem : orderGoods) {
                            shoppingCartInfo.remove(orderGoodsItem.get("id"));
                        }
                        RuntimeContext.saveShoppingCartGoods();

                        String orderId = result.get("orderId");
                        Bundle extras = new Bundle();
                        // total is the value computed for the current selection, e.g. counts 2 and
                        // 1 at prices 10 and 5.5 give 25.5.
                        extras.putDouble("total", total);
                        extras.putCharSequence("orderId", orderId);
                        extras.putCharSequence("orderTime", result.get("orderTime"));
                        FragmentEmptyActivity.start(context, OrderConfirmFragment.class, extras);
                    }
                });
            } else {
                toastMsg("该收货地址不可用, 请添加或选择用户收货地址");
                toAddAddress();
            }
        } else {
            toastMsg("请选择要结算的商品");
        }
    }

    /**
     * Called after one row's checkbox changes. Counts entries that are both deliverable and
     * checked, and ticks select-all only when that count equals the size of the whole selection
     * map, which also holds undeliverable ids; e.g. three items, one undeliverable, both others
     * checked gives 2 against 3, so the box stays unticked.
     */
    private void checkGoods() {
        int shopGoodsCheckedCount = 0;
        for (Map.Entry<String, Boolean> entry : selectedGoods.entrySet()) {
            if (inSendRange.get(entry.getKey()) && entry.getValue()) {
                shopGoodsCheckedCount += 1;
            }
        }
        order_amount_checkbox.setChecked(shopGoodsCheckedCount == selectedGoods.size());
        adapter.notifyDataSetChanged();
        calcTotalAmount();
    }

    /**
     * Applies the select-all state to every deliverable entry; undeliverable ones keep their
     * value, which the fetch set to false.
     */
    private void checkAll() {
        boolean checked = order_amount_checkbox.isChecked();
        for (Map.Entry<String, Boolean> entry : selectedGoods.entrySet()) {
            if (inSendRange.get(entry.getKey())) {
                entry.setValue(checked);
            }
        }
        adapter.notifyDataSetChanged();
        calcTotalAmount();
    }

    /**
     * Recomputes total and hasSelected from scratch over goods, so ids no longer in goods drop out
     * even if the maps still hold them. Each selected item adds its count times its discount price
     * as converted by ValueUtils.getFloat, e.g. count 3 at 12.5 adds 37.5; the sum is formatted by
     * ValueUtils.toFixed for display.
     */
    private void calcTotalAmount() {
        total = 0.0d;
        hasSelected = false;
        for (ShoppingCartProduct product : goods) {
            String shoppingCartId = product.getId();
            boolean isSelected = selectedGoods.get(shoppingCartId);
            if (isSelected) {
                hasSelected = true;
                int goodsNum = shoppingCartInfo.get(shoppingCartId);
                float goodsPrice = ValueUtils.getFloat(product.getPriceDiscount());
                total += goodsNum * goodsPrice;
            }
        }
        UIUtils.setPrice(order_amount_total, ValueUtils.toFixed(total));
    }

    /**
     * Finds and wires every view once per created view: bottom banner, pull-to-refresh list with
     * the address header, empty view, row adapter and swipe-to-delete menu. It reads backShow, so
     * onCreate must already have processed the arguments.
     */
    private void initShoppingCartView() {
        btn_right = (TextView) shoppingCartView.findViewById(R.id.btn_right);

        back = shoppingCartView.findViewById(R.id.back);
        if (backShow) {
            back.setVisibility(View.VISIBLE);
        }

        order_amount_banner = shoppingCartView.findViewById(R.id.order_amount_banner);
        order_amount_checkbox = (CheckBox) shoppingCartView.findViewById(R.id.order_amount_checkbox);
        order_amount_total = (TextView) shoppingCartView.findViewById(R.id.order_amount_total);
        go_pay = (TextView) shoppingCartView.findViewById(R.id.go_pay);

        order_amount_checkbox.setOnClickListener(this);
        go_pay.setOnClickListener(this);

        btn_right.setOnClickListener(this);
        back.setOnClickListener(this);

        mPullRefreshListView = (PullToRefreshSwipeMenuListView) shoppingCartView.findViewById(R.id.shoppingcart_goods_list);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                // Pull reloads the cart; the fetch callbacks call onRefreshComplete to stop the
                // indicator.
                refreshShoppingCart();
            }
        });

        // The address header is the list's first row, so it scrolls with the goods; initView hides
        // its banner when the cart is empty.
        headAddressView = mInflater.inflate(R.layout.widget_address_next, null);

        shopping_cart_address_banner = headAddressView.findViewById(R.id.shopping_cart_address_banner);
        order_receiver = (TextView) headAddressView.findViewById(R.id.order_receiver);
        order_receiver_phone = (TextView) headAddressView.findViewById(R.id.order_receiver_phone);
        order_receiver_address = (TextView) headAddressView.findViewById(R.id.order_receiver_address);
        headAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no saved addresses there is nothing to pick, so the tap goes straight to
                // the add screen.
                if (CollectionUtil.isEmpty(RuntimeContext.userAddressList)) {
                    toastMsg("您还没有添加收货地址, 请先添加收货地址信息!");
                    toAddAddress();
                } else {
                    showDialogSelectAddress();
                }
            }
        });

        listview = mPullRefreshListView.getRefreshableView();
        listview.addHeaderView(headAddressView);
        listview.setHeaderDividersEnabled(false);
        emptyView = UIUtils.getEmptyView(context, R.drawable.empty_shoppingcart, "您的购物车还是空的", "去逛逛呗", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // backShow means the cart was opened as its own screen, so finishing returns to
                // the caller; otherwise the host is cast to MainActivity to call goHome.
                if (backShow) {
                    context.finish();
                } else {
                    ((MainActivity) context).goHome();
                }
            }
        });
        // Rows come straight from goods and item ids are positions. Views are recycled, so every
        // bind sets new listeners that capture this row's cart id and deliverability instead of
        // keeping those of an earlier row.
        adapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View rootView, ViewGroup parent) {

                ShoppingCartProduct prod = goods.get(position);
                // Captured per bind; undeliverable rows ignore + and - and refuse to be checked.
                final boolean inSendRange = prod.isInSendRange();

                GoodsViewHolder goodsVh;
                if (rootView == null) {
                    rootView = mInflater.inflate(R.layout.item_goods_on_shopping_cart, null);
                    goodsVh = new GoodsViewHolder(rootView);
                    rootView.setTag(goodsVh);
                } else {
                    goodsVh = (GoodsViewHolder) rootView.getTag();
                }

                final String shoppingCartId = prod.getId();
                final GoodsViewHolder vh = goodsVh;

                goodsVh.goodsCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (inSendRange) {
                            selectedGoods.put(shoppingCartId, vh.goodsCheckBox.isChecked());
                            checkGoods();
                        } else {
                            // The click has already toggled the box, so it is unticked again
                            // before the message.
                            vh.goodsCheckBox.setChecked(false);
                            toastMsg("该商品不在配送范围内");
                        }
                    }
                });
                goodsVh.add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (inSendRange) {
                            // Adds one to the stored count, e.g. 2 becomes 3, updates both count
                            // labels of this row directly and recomputes the total without
                            // rebinding the list.
                            Integer goodsNum = shoppingCartInfo.get(shoppingCartId) + 1;
                            shoppingCartInfo.put(shoppingCartId, shoppingCartInfo.get(shoppingCartId) + 1);
                            UIUtils.setGoodsNumX(vh.goodsNum, goodsNum);
                            UIUtils.setNumber(vh.number, goodsNum);
                            calcTotalAmount();
                        }
                    }
                });
                goodsVh.reduction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (inSendRange) {
                            // Lower bound is 1: from 2 the count becomes 1, and from 1 it would be
                            // 0 and is raised back to 1; removing an item goes through delete
                            // instead.
                            int goodsNum = shoppingCartInfo.get(shoppingCartId) - 1;
                            if (goodsNum <= 1) {
                                goodsNum = 1;
                            }
                            shoppingCartInfo.put(shoppingCartId, goodsNum);
                            UIUtils.setGoodsNumX(vh.goodsNum, goodsNum);
                            UIUtils.setNumber(vh.number, goodsNum);
                            calcTotalAmount();
                        }
                    }
                });

                // requestUrl is set by the fetch that filled goods, so it is present whenever rows
                // exist.
                UIUtils.loadImageFirst(context, goodsVh.goodsPic, requestUrl, prod.getPicIdList());
                UIUtils.setText(goodsVh.goodsName, prod.getProductDesc());
                UIUtils.setPrice(goodsVh.goodsPrice, prod.getPriceDiscount());
                UIUtils.setGoodsNumX(goodsVh.goodsNum, shoppingCartInfo.get(shoppingCartId));
                UIUtils.setNumber(goodsVh.number, shoppingCartInfo.get(shoppingCartId));
                // Unboxes the selection entry, relying on the fetch having added one for every
                // product.
                goodsVh.goodsCheckBox.setChecked(selectedGoods.get(shoppingCartId));
                return rootView;
            }

            @Override
            public int getCount() {
                return goods.size();
            }

            @Override
            public ShoppingCartProduct getItem(int position) {
                return goods.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        listview.setAdapter(adapter);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // One orange delete action per row, 90dp wide converted to pixels with dp2px.
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setBackground(R.color.global_orange);
                deleteItem.setWidth(dp2px(90));// set item width
                deleteItem.setTitle("删除");// set item title
                deleteItem.setTitleSize(18);// set item title fontsize
                deleteItem.setTitleColor(Color.WHITE);// set item title font color
                menu.addMenuItem(deleteItem);// add to menu
            }
        };

        // set creator
        listview.setMenuCreator(creator);

        // step 2. listener item click event
        listview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Swipe delete sends a single request without raising taskCount or showing the
                // dialog, so its success takes the counter below zero and skips the dialog branch;
                // goPay resets the counter before each batch.
                ShoppingCartProduct prod = goods.get(position);
                removeGoodsFromShoppingCart(prod);
            }
        });
    }

    /**
     * Fetches the cart for the given coordinates and rebuilds the view state from the result. On
     * success the selection is reset with every deliverable item checked, local counts are
     * reconciled with the server list, and the global goods count becomes the number of products.
     * On failure goods and both maps are emptied, so the total recomputes to 0.
     */
    private void getShoppingCartGoodsByLocation(String longitude, String latitude) {
        RemoteHelper.getShoppingCartGoods(context, longitude, latitude, new GkResult<List<ShoppingCartProduct>>() {

            @Override
            public void success(List<ShoppingCartProduct> products, String url) {
                mPullRefreshListView.onRefreshComplete();

                requestUrl = url;
                // Replaces the list reference the adapter reads; the notifyDataSetChanged at the
                // end makes the rows rebind.
                goods = products;

                // Needs the new goods already assigned, since it decides between the empty and
                // filled states from them.
                initView();
                hasSelected = false;

                refreshLocalShoppingCart(products);
                total = 0d;
                RuntimeContext.setShoppingCartGoodsNum(products.size());
                if (CollectionUtil.isNotEmpty(products)) {
                    // A fresh map, so ids no longer in the cart lose their selection; inSendRange
                    // is only overwritten per id.
                    selectedGoods = new HashMap<>();
                    for (final ShoppingCartProduct product : products) {
                        boolean isInSendRange = product.isInSendRange();
                        selectedGoods.put(product.getId(), isInSendRange);
                        inSendRange.put(product.getId(), isInSendRange);
                    }
                }
                // Select-all is ticked after every successful reload, whatever mix of deliverable
                // items came back.
                order_amount_checkbox.setChecked(true);
                calcTotalAmount();
                UIUtils.setPrice(order_amount_total, ValueUtils.toFixed(total));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(String msg) {
                mPullRefreshListView.onRefreshComplete();
                UIUtils.toastMsg(context, msg);

                goods.clear();
                selectedGoods.clear();
                inSendRange.clear();

                adapter.notifyDataSetChanged();
                calcTotalAmount();
            }
        });
    }

    /**
     * Loads the cart with the stored coordinates when available, otherwise first asks for the
     * default address and uses its coordinates. Independently, when no user address is set, it
     * offers to add one (no saved addresses) or opens the picker; since onResume calls this, the
     * prompt comes back on each return until an address is chosen.
     */
    private void refreshShoppingCart() {
        if (RuntimeContext.hasLocation()) {
            getShoppingCartGoodsByLocation(RuntimeContext.getUserLongitude(), RuntimeContext.getUserLatitude());
        } else {
            // Stops the pull indicator now, because the cart request on this path only starts
            // after the default address arrives.
            mPullRefreshListView.onRefreshComplete();
            RemoteHelper.getDefaultAddresses(context, new GkResult<Address>() {
                @Override
                public void success(Address result, String url) {
                    getShoppingCartGoodsByLocation(result.getLongitude(), result.getLatitude());
                }
            });
        }

        if (RuntimeContext.isNotExistsUserAddress()) {
            if (CollectionUtil.isEmpty(RuntimeContext.userAddressList)) {
                new BaseDialogFragment.Builder()
                        .title("提示")
                        .msg("您还没有添加收货地址, 现在要添加吗?")
                        .negativeBtnText("先不添加")
                        .positiveBtnText("立即添加")
                        .positiveClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toAddAddress();
                            }
                        })
                        .build()
                        .show(context.getSupportFragmentManager(), "AddrDlg");
            } else {
                showDialogSelectAddress();
            }
        }
    }

    /**
     * Deletes one item on the server by cart id. Only on success is it removed from the local
     * count map and goods, the total and empty state recomputed, and the global goods count
     * lowered by one. Used by the batch delete in goPay and by the swipe menu.
     */
    private void removeGoodsFromShoppingCart(final ShoppingCartProduct prod) {
        RemoteHelper.create(context).deleteFromShoppingCart(prod.getId(), new Callback<Response>() {

            @Override
            public void success(Response result, Response response) {
                // Marks this request as done; the dialog closes when the last request of a batch
                // answers.
                taskCount -= 1;
                if (taskCount == 0) {
                    progress.dismiss();
                }
                shoppingCartInfo.remove(prod.getId());
                // prod is the element taken from goods, so remove(Object) finds it.
                goods.remove(prod);
                adapter.notifyDataSetChanged();
                calcTotalAmount();
                initView();
                RuntimeContext.decrementShoppingCartGoodsNum(1);
            }

            @Override
            public void failure(RetrofitError error) {
                // a failed task still counts as finished, so the progress dialog can close
                taskCount -= 1;
                if (taskCount == 0 && progress != null) {
                    progress.dismiss();
                }
                UIUtils.toastMsg(context, "删除购物车商品失败");
            }
        });
    }

    /**
     * Takes the cart count map from RuntimeContext; the fragment reads and writes quantities only
     * through this reference.
     */
    private void initData() {
        shoppingCartInfo = RuntimeContext.getShoppingCartGoods();
    }

    /**
     * Converts density-independent pixels to pixels for this screen and truncates, e.g. 90dp at
     * density 2.0 gives 180.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Makes the RuntimeContext cart map match the server's id set while keeping local quantities:
     * ids missing on the server are dropped, new server ids get the server count, and ids present
     * in both keep the local count. Example: local {a:2, b:1} with server {a:5, c:3} becomes {a:2,
     * c:3}.
     */
    private void refreshLocalShoppingCart(List<ShoppingCartProduct> products) {
        Map<String, Integer> serverShoppingCart = new HashMap<>();
        Map<String, Integer> shoppingCart = RuntimeContext.getShoppingCartGoods();
        for (ShoppingCartProduct product : products) {
            serverShoppingCart.put(product.getId(), product.getCount());
        }

        // Iterates over a copy of the keys because entries are removed from the map inside the
        // loop, which would throw ConcurrentModificationException on a live key set of a standard
        // map.
        Set<String> keys = new HashSet<>(shoppingCart.keySet());
        for (String key : keys) {
            if (!serverShoppingCart.containsKey(key)) {
                shoppingCart.remove(key);
            }
        }

        Set<String> serverKeys = serverShoppingCart.keySet();
        for (String key : serverKeys) {
            if (!shoppingCart.containsKey(key)) {
                shoppingCart.put(key, serverShoppingCart.get(key));
            }
        }
    }

    /**
     * Opens the add-address screen in its own activity; returning triggers onResume, which
     * refreshes the header and the cart.
     */
    private void toAddAddress() {
        FragmentEmptyActivity.start(context, AddressAddFragment.class);
    }

    /**
     * Caches a row's sub-views, looked up once when the row is inflated and kept in the row's tag
     * for reuse.
     */
    static class GoodsViewHolder {
        public TextView goodsName;
        public TextView goodsPrice;
        public TextView goodsNum;
        public ImageView goodsPic;
        public View goodsRootView;
        public CheckBox goodsCheckBox;
        public View add;
        public TextView number;
        public View reduction;

        public GoodsViewHolder(View goodsRootView) {
            this.goodsRootView = goodsRootView;
            goodsCheckBox = (CheckBox) goodsRootView.findViewById(R.id.goods_checkbox);
            goodsPic = (ImageView) goodsRootView.findViewById(R.id.goods_pic);
            goodsName = (TextView) goodsRootView.findViewById(R.id.goods_name);
            goodsPrice = (TextView) goodsRootView.findViewById(R.id.goods_price);
            goodsNum = (TextView) goodsRootView.findViewById(R.id.goods_num);
            number = (TextView) goodsRootView.findViewById(R.id.number);
            add = goodsRootView.findViewById(R.id.add);
            reduction = goodsRootView.findViewById(R.id.reduction);
        }
    }
}
