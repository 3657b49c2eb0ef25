/*
 * Lists consecutive integers as wheel text. The count is maxValue - minValue + 1, clamped at zero,
 * so 1 to 12 gives 12 items with index 0 showing "1", and an inverted range gives none.
 */
package com.torravo.framework.ui.widget.wheel;

import android.content.Context;

/**
 * 数字滚轮适配器：项目为 minValue 到 maxValue 的整数，索引 i 显示 minValue + i
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return String.valueOf(minValue + index);
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}
}
