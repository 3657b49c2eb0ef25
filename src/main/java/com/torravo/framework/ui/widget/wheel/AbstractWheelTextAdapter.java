/*
 * Builds the item views a wheel asks for. getItem checks the index against getItemsCount, reuses
 * the cached view or creates one, finds the text view in it and fills it with the subclass's
 * getItemText, applying the sp size when one is set. getEmptyItem takes the same path but blanks
 * the text. createView and findTextView both read the two resource ids, so the ids must describe
 * one layout: a zero layout id gives a bare TextView, and a zero text id works only when the item
 * itself is a TextView.
 */
package com.torravo.framework.ui.widget.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 文本滚轮适配器基类：项目视图来自 setItemResource 指定的布局（未指定时为一个 TextView），
 * 文本由子类的 getItemText 提供，写入 setItemTextResource 指定的 TextView。
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected Context context;
	protected LayoutInflater inflater;

	/** 项目布局，0 表示直接用一个 TextView */
	private int itemResourceId;
	/** 项目布局中显示文本的 TextView 的 id，0 表示布局本身就是 TextView */
	private int itemTextResourceId;
	/** 文本大小(sp)，0 表示沿用布局中的大小 */
	private int textSize;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * 设置项目文本大小
	 * @param textSize 单位 sp
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/**
	 * 获取项目文本
	 * @param index 项目索引
	 * @return 文本，索引无效时为 null
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		// Out-of-range indices give null, so callers have to skip a null view.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		// A recycled view is used as is and searched for the text id again, so it must come from
		// the same layout settings.
		View view = cachedView != null ? cachedView : createView(parent);
		TextView textView = findTextView(view);
		if (textView != null) {
			CharSequence text = getItemText(index);
			// A null text shows as empty instead of leaving the recycled view's old text.
			textView.setText(text == null ? "" : text);
			// Zero or less keeps the layout's own size: setTextSize(18) gives 18 sp, and
			// setTextSize(0) changes nothing.
			if (textSize > 0) {
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		}
		return view;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		View view = cachedView != null ? cachedView : createView(parent);
		TextView textView = findTextView(view);
		if (textView != null) {
			textView.setText("");
		}
		return view;
	}

	private View createView(ViewGroup parent) {
		if (itemResourceId == 0) {
			return new TextView(context);
		}
		return inflater.inflate(itemResourceId, parent, false);
	}

	private TextView findTextView(View view) {
		if (itemTextResourceId == 0) {
			return view instanceof TextView ? (TextView) view : null;
		}
		return (TextView) view.findViewById(itemTextResourceId);
	}

	/** 项目在创建后不再改变（换数据时换一个适配器），不需要观察者 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
