/*
 * Adds the cart line id, quantity and delivery-range flag to a SellingProduct. count is a boxed
 * Integer and can be null; inSendRange defaults to false.
 */
package com.torravo.jpcf.goldkitchen.api.module;

/**
 * 购物车中的一行: 商品加上行id, 数量和是否在配送范围内.
 */
public class ShoppingCartProduct extends SellingProduct {

	private String id; // 购物车行id
	private Integer count;
	private boolean inSendRange;

	public String getId() {
		return id;
	}

	public Integer getCount() {
		return count;
	}

	public boolean isInSendRange() {
		return inSendRange;
	}
}
