/*
 * Shows each array element as wheel text. CharSequence elements are used directly and other
 * elements through toString. A null element gives no text, and a null array gives no items.
 */
package com.torravo.framework.ui.widget.wheel;

import android.content.Context;

/**
 * 数组滚轮适配器：项目为数组元素，显示其 toString()
 *
 * @param <T> 元素类型
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		T item = items[index];
		if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		return item == null ? null : item.toString();
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}
}
