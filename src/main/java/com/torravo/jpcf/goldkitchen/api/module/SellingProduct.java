/*
 * Carries a product on sale as strings: ids, brand, name, spec, picture ids, owning franchiser,
 * promotion and both prices. An instance is built empty, copied from another product, or filled
 * from a key-value map, and getProductDesc joins brand and name for display.
 */
package com.torravo.jpcf.goldkitchen.api.module;

import java.util.List;
import java.util.Map;

public class SellingProduct {

	private String productId; // 商品id
	private String brandName; // 所属品牌名
	private String name; // 商品名称
	private String productSpec; // 商品描述
	private List<String> picIdList; // 商品图片id列表
	private String franchiserId; // 所属门户
	private String promotionId; // 活动id
	private String promotionType; // 活动类型
	private String price; // 商品价格 (产品售价)
	private String priceDiscount; // 商品促销价

	public SellingProduct() {
	}

	/**
	 * Makes a shallow copy. The strings are immutable, but picIdList is the same List object, so
	 * changing its contents through one product also changes the other.
	 */
	public SellingProduct(SellingProduct product) {
		this.productId = product.productId;
		this.brandName = product.brandName;
		this.name = product.name;
		this.productSpec = product.productSpec;
		this.picIdList = product.picIdList;
		this.franchiserId = product.franchiserId;
		this.promotionId = product.promotionId;
		this.promotionType = product.promotionType;
		this.price = product.price;
		this.priceDiscount = product.priceDiscount;
	}
	
	/**
	 * Reads each field by a key of the same name. A missing key leaves that field null, a value of
	 * any type other than String makes the cast throw ClassCastException, and a null map throws
	 * NullPointerException on the first get.
	 */
	public static SellingProduct fromMap(Map<String, Object> info) {
		SellingProduct product = new SellingProduct();
		
		product.productId = (String) info.get("productId");
		product.brandName = (String) info.get("brandName");
		product.name = (String) info.get("name");
		product.productSpec = (String) info.get("productSpec");
		product.franchiserId = (String) info.get("franchiserId");
		product.promotionId = (String) info.get("promotionId");
		product.promotionType = (String) info.get("promotionType");
		product.price = (String) info.get("price");
		product.priceDiscount = (String) info.get("priceDiscount");
		
		// The cast is unchecked and element types are not verified here, so a list holding
		// non-String items fails only when an element is later read as a String.
		product.picIdList = (List<String>) info.get("picIdList");
		
		return product;
	}

	public String getProductDesc() {
		StringBuilder sb = new StringBuilder();
		// StringBuilder writes a null field as "null": brand "Acme" and name "Oven" give "Acme
		// Oven", while a null brand gives "null Oven".
		sb.append(brandName).append(" ").append(name);
		return sb.toString();
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPriceDiscount() {
		return priceDiscount;
	}

	public void setPriceDiscount(String priceDiscount) {
		this.priceDiscount = priceDiscount;
	}

	public String getPromotionType() {
		return promotionType;
	}

	public void setPromotionType(String promotionType) {
		this.promotionType = promotionType;
	}

	public String getFranchiserId() {
		return franchiserId;
	}

	public void setFranchiserId(String franchiserId) {
		this.franchiserId = franchiserId;
	}

	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}

	public String getProductId() {
		return productId;
	}

	public List<String> getPicIdList() {
		return picIdList;
	}

	public void setPicIdList(List<String> picIdList) {
		this.picIdList = picIdList;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getBrandName() {
		return brandName;
	}

	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProductSpec() {
		return productSpec;
	}

	public void setProductSpec(String productSpec) {
		this.productSpec = productSpec;
	}
}
