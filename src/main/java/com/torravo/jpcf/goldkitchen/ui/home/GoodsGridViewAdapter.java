/*
 * Fills a grid of product cards from a list of SellingProduct and lets the user add discounted
 * products to the shopping cart. setRequestUrl supplies the URL used to load each card's first
 * picture, and updateViewData swaps the list and invalidates the grid. Each card shows name,
 * discounted price, struck-through original price and image. The cart icon is active only when
 * both prices are present. A tap then logs in if needed, adds one unit to the cart, and on success
 * shows a toast, raises the cart count and plays an animation from the product image.
 */
package com.torravo.jpcf.goldkitchen.ui.home;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.BaseFragmentActivity;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.anim.AnimHelper;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.SellingProduct;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoodsGridViewAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Activity context;
    private List<SellingProduct> dataList;
    /**
     * Set apart from the data through setRequestUrl; cards bound before it is set load their
     * images with a null URL.
     */
    private String requestUrl;

    public GoodsGridViewAdapter(final Activity context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Invalidating, not just notifying a change, makes the grid drop its current views and rebuild
     * from the new list.
     */
    public void updateViewData(List<SellingProduct> dataList) {
        this.dataList = dataList;
        notifyDataSetInvalidated();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it carries a tag; this adapter sets none, so
        // otherwise a fresh card is inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.item_goods_card,
                    null);
        }

        // Views are looked up again on every bind, because no holder is stored in the view.
        final ViewHolder holder = ViewHolder.init(convertView);

        final SellingProduct product = dataList.get(position);
        UIUtils.setText(holder.goodsName, product.getProductDesc());
        UIUtils.setPrice(holder.goodsPrice,product.getPriceDiscount());
        //折扣原价
        UIUtils.setStrikeThruPrice(holder.goodsOrigPrice,product.getPrice());

        // Only the first picture of the product's picture list is shown.
        UIUtils.loadImageFirst(context,holder.goodsImage, requestUrl, product.getPicIdList());

        // Both the discounted price and the original price must be non-blank for the product to be
        // added to the cart; if either is missing the icon turns grey and cannot be clicked.
        if(StringUtils.isBlank(product.getPriceDiscount()) || StringUtils.isBlank(product.getPrice())) {
            // 非特价商品
            holder.shopping_trolley.setClickable(false);
            holder.shopping_trolley.setImageResource(R.drawable.shopping_cart_off);
        }
        else {
            // 促销商品
            holder.shopping_trolley.setClickable(true);
            holder.shopping_trolley.setImageResource(R.drawable.shopping_cart);
            // The listener is set on each bind, so the product captured here is always the one
            // shown in this card.
            holder.shopping_trolley.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Adding to the cart waits until RuntimeContext.tryLogin reports success.
                    RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
                        @Override
                        public void success(Object result, String url) {
                            Map<String,String> goods = new HashMap<String,String>();
                            goods.put("productId",product.getProductId());
                            goods.put("franchiserId",product.getFranchiserId());
                            // A blank promotion id is sent as "0", so a product without a
                            // promotion still sends a value.
                            goods.put("promotionId",StringUtils.isBlank(product.getPromotionId())?"0":product.getPromotionId());
                            goods.put("count","1");  // 计数
                            RemoteHelper.create(context).addToShoppingCart(goods,new Callback<Response>() {
                                @Override
                                public void failure(RetrofitError error) {
                                    UIUtils.toastMsg(context,"商品添加购物车失败");
                                }

                                @Override
                                public void success(Response result, Response response) {
                                    UIUtils.toastMsg(context,"商品已经成功加入购物车");
                                    // The local cart count goes up by one, matching the single
                                    // unit sent in the request, only after the server accepts it.
                                    RuntimeContext.incrementShoppingCartGoodsNum(1);

                                    // The animation starts at this card's image, and the cast
                                    // requires the adapter's Activity to be a
                                    // BaseFragmentActivity.
                                    AnimHelper.startAnim((BaseFragmentActivity)GoodsGridViewAdapter.this.context, holder.goodsImage, null);
                                }
                            });
                        }
                    });
                }
            });
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        // The grid gets neither an item nor an id from this adapter; a click is handled only by
        // the cart icon listener.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    private static class ViewHolder {
        public ImageView goodsImage;
        public TextView goodsName;
        public TextView goodsPrice;
        public TextView goodsOrigPrice;
        public ImageView shopping_trolley;

        /**
         * Builds a new holder from the given card view each time it is called and keeps no state
         * between cards.
         */
        public static ViewHolder init(View view){
            ViewHolder holder = new ViewHolder();
            holder.goodsImage = (ImageView) view.findViewById(R.id.goods_image);
            holder.goodsName = (TextView) view.findViewById(R.id.goods_name);
            holder.goodsPrice = (TextView) view.findViewById(R.id.goods_price);
            holder.goodsOrigPrice = (TextView) view.findViewById(R.id.goods_orig_price);
            holder.shopping_trolley = (ImageView) view.findViewById(R.id.shopping_trolley);
            return holder;
        }
    }

}
