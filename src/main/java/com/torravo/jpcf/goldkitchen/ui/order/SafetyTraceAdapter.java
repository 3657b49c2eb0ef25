/*
 * Lists safety-trace records as rows, each showing a product with its purchase time and a
 * producer, franchiser, shop and user entry with name, phone and icon. The owning screen passes a
 * list of maps plus a base URL to updateData, which stores both and invalidates the list. getView
 * then binds one map to a recycled or newly inflated row through a ViewHolder. Each row's icons
 * are first reset to their default drawables, and then remote icons are loaded only when both the
 * base URL and that icon's value are non-blank.
 */
package com.torravo.jpcf.goldkitchen.ui.order;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 安全信息追溯
 */
public class SafetyTraceAdapter extends BaseAdapter {

	/**
	 * Starts as an empty list so getCount returns 0 before the first updateData. It is replaced by
	 * reference on each update, never appended to here.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Base URL that getView hands to UIUtils.loadImage together with each icon value. While it is
	 * null or blank, rows show only the default icons.
	 */
	private String requestUrl;

	private Activity mContext;
	private LayoutInflater mInflater;

	public SafetyTraceAdapter(Activity context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

    /**
     * Keeps the caller's list object itself rather than a copy of it. notifyDataSetInvalidated
     * makes the attached list view drop its current rows and rebuild them from the new data.
     */
    public void updateData(List<Map<String, Object>> data, String requestUrl) {
        this.data = data;
        this.requestUrl = requestUrl;
        notifyDataSetInvalidated();
    }

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view never asks getItem or getView for a
		// position while data is null.
		return data == null ? 0 : data.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when an update shifts the records.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;

		// A new row is inflated only when there is no view to recycle. Passing a null parent means
		// layout attributes on the item layout's root are not applied. The ViewHolder rides on the
		// view's tag so that recycled rows skip the child lookups.
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_safety_trace, null);
			vh = new ViewHolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// A key missing from the map yields null, which is passed straight on to the UIUtils
		// setters below.
		final Map<String, Object> item = data.get(position);
        UIUtils.setText(vh.goods_name, item.get("productName"));
		// The stocking time goes through setTime rather than setText, so UIUtils formats the raw
		// value.
		UIUtils.setTime(vh.goods_buy_time, item.get("stockingTime"));
		UIUtils.setText(vh.producer_name, item.get("factoryName"));
		// The producer, franchiser and shop phones are bound with setCallPhone using the Activity,
		// while the user's own phone at the end is set as plain text.
		UIUtils.setCallPhone(mContext, vh.producer_phone, item.get("factoryTelNo"));
		UIUtils.setText(vh.franchiser_name, item.get("franchiserName"));
		UIUtils.setCallPhone(mContext, vh.franchiser_phone, item.get("franchiserTelNo"));
		UIUtils.setText(vh.shop_name, item.get("endpointName"));
		UIUtils.setCallPhone(mContext, vh.shop_phone, item.get("endpointTelNo"));
		UIUtils.setText(vh.me_phone, item.get("userTelNo"));

        // A recycled row still shows, or is still loading, the last item's icons. Picasso, given
        // no path, cancels that load and puts back the icon's default, which a blank value keeps.
        Picasso.with(mContext).load((String) null).placeholder(R.drawable.img_default).into(vh.goods_img);
        Picasso.with(mContext).load((String) null).placeholder(R.drawable.suyuan_producer).into(vh.producer_img);
        Picasso.with(mContext).load((String) null).placeholder(R.drawable.suyuan_franchiser).into(vh.franchiser_img);
        Picasso.with(mContext).load((String) null).placeholder(R.drawable.suyuan_shop).into(vh.shop_img);
        Picasso.with(mContext).load((String) null).placeholder(R.drawable.suyuan_me).into(vh.me_img);

        // Icons load only when a base URL is known. Each icon value is cast to String, so a
        // non-String value throws ClassCastException. A blank value skips that icon, which then
        // keeps its default.
        if (StringUtils.isNotBlank(requestUrl)) {
            if (StringUtils.isNotBlank((String)item.get("productIcon"))) {
                // The product icon call passes no default drawable, unlike the other four, which
                // pass the same drawable they were given as a placeholder above.
                UIUtils.loadImage(mContext, vh.goods_img, requestUrl, item.get("productIcon"));
            }
            if (StringUtils.isNotBlank((String)item.get("factoryIcon"))) {
                UIUtils.loadImage(mContext, vh.producer_img, requestUrl, item.get("factoryIcon"), R.drawable.suyuan_producer);
            }
            if (StringUtils.isNotBlank((String)item.get("franchiserIcon"))) {
                UIUtils.loadImage(mContext, vh.franchiser_img, requestUrl, item.get("franchiserIcon"), R.drawable.suyuan_franchiser);
            }
            if (StringUtils.isNotBlank((String)item.get("endpointIcon"))) {
                UIUtils.loadImage(mContext, vh.shop_img, requestUrl, item.get("endpointIcon"), R.drawable.suyuan_shop);
            }
            if (StringUtils.isNotBlank((String)item.get("userIcon"))) {
                UIUtils.loadImage(mContext, vh.me_img, requestUrl, item.get("userIcon"), R.drawable.suyuan_me);
            }
        }

		vh.producer_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		vh.franchiser_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		vh.shop_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		vh.me_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		return convertView;
	}

	/**
	 * Holds direct references to every child view of one row, looked up once when the row is
	 * inflated. The line views are kept so getView can attach click listeners to each section.
	 */
	private static class ViewHolder {

		public ImageView goods_img;
		public TextView goods_name;
		public TextView goods_buy_time;

		public View producer_line;
		public ImageView producer_img;
		public TextView producer_name;
		public TextView producer_phone;

		public View franchiser_line;
		public ImageView franchiser_img;
		public TextView franchiser_name;
		public TextView franchiser_phone;

		public View shop_line;
		public ImageView shop_img;
		public TextView shop_name;
		public TextView shop_phone;

		public View me_line;
		public ImageView me_img;
		public TextView me_phone;

		public ViewHolder(View view) {
			this.goods_img = (ImageView) view.findViewById(R.id.goods_img);
			this.goods_name = (TextView) view.findViewById(R.id.goods_name);
			this.goods_buy_time = (TextView) view.findViewById(R.id.goods_buy_time);

			this.producer_line = view.findViewById(R.id.producer_line);
			this.producer_img = (ImageView) view.findViewById(R.id.producer_img);
			this.producer_name = (TextView) view.findViewById(R.id.producer_name);
			this.producer_phone = (TextView) view.findViewById(R.id.producer_phone);

			this.franchiser_line = view.findViewById(R.id.franchiser_line);
			this.franchiser_img = (ImageView) view.findViewById(R.id.franchiser_img);
			this.franchiser_name = (TextView) view.findViewById(R.id.franchiser_name);
			this.franchiser_phone = (TextView) view.findViewById(R.id.franchiser_phone);

			this.shop_line = view.findViewById(R.id.shop_line);
			this.shop_img = (ImageView) view.findViewById(R.id.shop_img);
			this.shop_name = (TextView) view.findViewById(R.id.shop_name);
			this.shop_phone = (TextView) view.findViewById(R.id.shop_phone);

			this.me_line = view.findViewById(R.id.me_line);
			this.me_img = (ImageView) view.findViewById(R.id.me_img);
			this.me_phone = (TextView) view.findViewById(R.id.me_phone);
		}
	}

}
