/*
 * Shows one product's details and lets the user choose a quantity and add it to the shopping cart.
 * The product, franchiser and promotion ids arrive as fragment arguments in onCreate. init binds
 * the views once the layout exists and then calls refresh, which fetches the product and stores it
 * in prod. The buy path checks prod and its prices before sending anything. Both the buy and cart
 * buttons first pass through RuntimeContext.tryLogin, and their follow-up work runs only in its
 * success callback. The product image is taken from the list page's tapped view through
 * RuntimeContext.goodsImageView when that is set, and loaded from the server otherwise.
 */
package com.torravo.jpcf.goldkitchen.ui.goods;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.BaseFragmentActivity;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.BadgeView;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.anim.AnimHelper;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.SellingProduct;
import com.torravo.jpcf.goldkitchen.ui.shopcart.ShoppingcartWithoutShopFragment;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 商品详情页
 *
 */
public class GoodsDetailsFragment extends BaseFragment implements View.OnClickListener {
    private TextView name_of_commodity, number, discount_price, the_original_price;
    private ImageView goods_img, back, go_shopping_cart, add, reduction;
    private View rootView;
    private String productId;
    private String franchiserId;
    private String promotionId;
    private View btn_buy;
    private BadgeView badgeView;
    private View collection_banner;
    /**
     * The chosen quantity starts at 1 and is sent as "count" when adding to the cart; the minus
     * button never takes it below 1, and the plus button has no upper limit.
     */
    private int goodsNum = 1;
    /**
     * Stays null until the first successful detail response, which is why addGoodsToShoppingCart
     * checks it before doing anything.
     */
    private SellingProduct prod;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            productId = bundle.getString("productId");
            franchiserId = bundle.getString("franchiserId");
            // A missing promotionId key falls back to "0", so the detail request and the cart
            // parameters always carry some promotion value.
            promotionId = bundle.getString("promotionId", "0");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_goods_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init reads every view through rootView, so it can only run after onCreateView has
        // inflated the layout.
        init();
    }

    private void init() {
        name_of_commodity = (TextView) rootView.findViewById(R.id.name_of_commodity);
        number = (TextView) rootView.findViewById(R.id.number);
        discount_price = (TextView) rootView.findViewById(R.id.discount_price);
        the_original_price = (TextView) rootView.findViewById(R.id.the_original_price);
        goods_img = (ImageView) rootView.findViewById(R.id.goods_img);
        collection_banner = rootView.findViewById(R.id.collection_banner);
        collection_banner.setOnClickListener(this);

        btn_buy = rootView.findViewById(R.id.btn_buy);
        back = (ImageView) rootView.findViewById(R.id.back);
        go_shopping_cart = (ImageView) rootView.findViewById(R.id.go_shopping_cart);
        reduction = (ImageView) rootView.findViewById(R.id.reduction);
        add = (ImageView) rootView.findViewById(R.id.add);

        btn_buy.setOnClickListener(this);
        back.setOnClickListener(this);
        go_shopping_cart.setOnClickListener(this);
        reduction.setOnClickListener(this);
        add.setOnClickListener(this);

        //购物车重置图标
        badgeView = BadgeView.badge(context, go_shopping_cart).badgeValue(RuntimeContext.getShoppingCartGoodsNum(), false);

        //原价折线
        the_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        number.setText(goodsNum + "");
        // onResume also calls refresh, so on first display the details are requested from both
        // places.
        refresh();//刷新商品详情
    }

    private void refresh() {
        RemoteHelper
                .create(context)
                .detailProduct(productId, franchiserId, promotionId,
                        new Callback<SellingProduct>() {
                            @Override
                            public void success(SellingProduct goods, Response response) {
                                prod = goods;
                                // Buying and changing the quantity are enabled only when both the
                                // discounted price and the original price are non-blank; if either
                                // is missing, the buy button is disabled and the plus and minus
                                // buttons stop responding.
                                if (!StringUtils.isBlank(prod.getPriceDiscount()) && !StringUtils.isBlank(prod.getPrice())) {
                                    btn_buy.setEnabled(true);
                                    reduction.setClickable(true);
                                    add.setClickable(true);
                                } else {
                                    btn_buy.setEnabled(false);
                                    reduction.setClickable(false);
                                    add.setClickable(false);
                                }

                                UIUtils.setText(name_of_commodity, prod.getProductDesc());
                                UIUtils.setPrice(discount_price, prod.getPriceDiscount());
                                UIUtils.setStrikeThruPrice(the_original_price, prod.getPrice());
                                // The image is forced to a square whose sides equal the screen
                                // width.
                                goods_img.getLayoutParams().width = RuntimeContext.screenWidth;
                                goods_img.getLayoutParams().height = RuntimeContext.screenWidth;
                                // When the list page has published the tapped ImageView, its
                                // drawable is reused so no second download is needed; otherwise
                                // the first picture from the product's picture id list is loaded,
                                // using the response URL.
                                if (RuntimeContext.goodsImageView == null) {
                                    UIUtils.loadImageFirst(context, goods_img, response.getUrl(), prod.getPicIdList());
                                } else {
                                    goods_img.setImageDrawable(RuntimeContext.goodsImageView.getDrawable());
                                }

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // A failed detail request closes the page instead of showing empty
                                // fields.
                                onBack();
                            }
                        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBack();
                break;
            case R.id.reduction:
                // Pressing minus at 3 gives 2, but at 1 the value stays 1, so the count never
                // reaches zero.
                if (goodsNum > 1) {
                    goodsNum--;
                } else {
                    goodsNum = 1;
                }
                number.setText(goodsNum + "");
                break;
            case R.id.add:
                goodsNum++;
                number.setText(goodsNum + "");
                break;
            case R.id.go_shopping_cart:
                // Login is attempted first, and only on success does the cart page open. The host
                // activity is then finished, so going back from the cart does not return to this
                // detail page.
                RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
                    @Override
                    public void success(Object result, String url) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("backShow", true);
                        bundle.putBoolean("btnRightShow", true);
                        FragmentEmptyActivity.start(context, ShoppingcartWithoutShopFragment.class, bundle);
                        context.finish();
                    }
                });
                break;
            case R.id.btn_buy:
                addGoodsToShoppingCart();
                break;
        }
    }

    private void addGoodsToShoppingCart() {
        // 商品详情尚未加载时不处理
        if (prod != null && !StringUtils.isBlank(prod.getPriceDiscount()) && !StringUtils.isBlank(prod.getPrice())) {
            // The request is built inside the login success callback, so nothing is sent unless
            // the user is logged in; the current goodsNum at that moment becomes the "count"
            // parameter.
            RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
                @Override
                public void success(Object result, String url) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("productId", productId);
                    params.put("franchiserId", franchiserId);
                    params.put("promotionId", promotionId);
                    params.put("count", String.valueOf(goodsNum));

                    RemoteHelper.create(context).addToShoppingCart(params, new Callback<Response>() {
                        @Override
                        public void failure(RetrofitError error) {
                            UIUtils.toastMsg(context, "商品添加购物车失败");
                        }

                        @Override
                        public void success(Response result, Response response) {
                            UIUtils.toastMsg(context, "商品已经成功加入购物车");
                            // The cached cart counter rises by one per successful add, whatever
                            // the quantity: adding 3 units moves a badge of 2 to 3.
                            RuntimeContext.incrementShoppingCartGoodsNum(1);
                            badgeView.badgeValue(RuntimeContext.getShoppingCartGoodsNum(), true);
                            int[] location = new int[2];
                            // The badge's window position is the end point of the fly-to-cart
                            // animation, which starts from the product image.
                            badgeView.getLocationInWindow(location);
                            AnimHelper.startAnim((BaseFragmentActivity) context, goods_img, location, null);
                        }
                    });
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each time the page becomes visible again, for example after returning from login, the
        // product is fetched anew so prices and button states match the server.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
