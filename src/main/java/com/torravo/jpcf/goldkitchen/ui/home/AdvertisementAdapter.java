/*
 * Binds a list of advertisement maps to item_ad rows and turns a tap on a row into navigation.
 * updateData stores the list together with the request URL used to load each row's picUrl image.
 * On a tap, linkType "adv" opens AdDetailFragment with the ad's adv_id, and "prd" opens
 * PromotionGoodsDetailFragment with product, franchiser and promotion ids. Any other linkType does
 * nothing.
 */
package com.torravo.jpcf.goldkitchen.ui.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.R;

import java.util.List;
import java.util.Map;

public class AdvertisementAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Map<String, Object>> ads;
    /**
     * Passed with each picUrl to UIUtils.loadImage, so it must be set together with the list it
     * belongs to.
     */
    private String requestUrl;
    private Activity context;

    public AdvertisementAdapter(final Activity context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the list and URL in one step, then redraws; a null list gives a count of zero.
     */
    public void updateData(String requestUrl, List<Map<String, Object>> ads) {
        this.requestUrl = requestUrl;
        this.ads = ads;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ads == null ? 0 : ads.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the ad map, so callers that need the ad must read it
        // elsewhere.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_ad,
                    null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        final Map<String, Object> ad = ads.get(position);
        UIUtils.loadImage(context, vh.mImg, requestUrl, ad.get("picUrl"));

        // The listener is set on every bind, so a recycled row always opens the ad now shown in it
        // and not the one it held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String linkType = (String)ad.get("linkType");
                // An adv link needs a non-blank adv_id inside linkDataMap; a blank id makes the
                // tap do nothing.
                if("adv".equals(linkType)) {
                    String adv_id = ValueUtils.getString(((Map<String,Object>) ad.get("linkDataMap")).get("adv_id"));
                    if(StringUtils.isNotBlank(adv_id)) {
                        Bundle extras = new Bundle();
                        extras.putString("adv_id",adv_id);
                        FragmentEmptyActivity.start(context,AdDetailFragment.class,extras);
                    }
                }
                else if("prd".equals(linkType)) {
                    // The three ids are read with ValueUtils.getString and passed to the product
                    // screen as Bundle extras, with no check for blank values.
                    Map<String,Object> linkDataMap = (Map<String,Object>)ad.get("linkDataMap");
                    Bundle extras = new Bundle();
                    extras.putString("productId",ValueUtils.getString(linkDataMap.get("productId")));
                    extras.putString("franchiserId",ValueUtils.getString(linkDataMap.get("franchiserId")));
                    extras.putString("promotionId",ValueUtils.getString(linkDataMap.get("promotionId")));
                    FragmentEmptyActivity.start(context, PromotionGoodsDetailFragment.class,extras);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        public ImageView mImg;

        public ViewHolder(View convertView) {
            mImg = (ImageView) convertView.findViewById(R.id.imgView);
        }
    }

}
