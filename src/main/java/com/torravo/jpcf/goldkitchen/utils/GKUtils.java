/*
 * Reads and writes app settings as strings under fixed preference keys through the inherited
 * DefaultSharedPreferencesUtils, always using RuntimeContext.appContext. Lists and maps are stored
 * as Gson JSON, and counts and indexes are stored as decimal strings read back with
 * Integer.parseInt. Each getter supplies a default for an unset key: "[]", "{}", "0" or the empty
 * string. The server list itself comes from a string-array resource rather than from preferences.
 */
package com.torravo.jpcf.goldkitchen.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torravo.framework.utils.DefaultSharedPreferencesUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.module.SellingProduct;

import java.util.List;
import java.util.Map;

public class GKUtils extends DefaultSharedPreferencesUtils {

	/**
	 * Each constant is a preference key, so renaming one leaves any value already stored under the
	 * old key unreachable.
	 */
	public final static String HOME_GOODS = "HOME_GOODS";
	public final static String SHOPPING_CART_GOODS = "SHOPPING_CART_GOODS";
	public final static String SHOPPING_CART_GOODS_NUM = "SHOPPING_CART_GOODS_NUM";
	public final static String JSESSIONID = "JSESSIONID";
	public final static String VERIFY_CODE = "VerifyCode";
	public final static String USER_TELEPHONE = "user_telephone";
    public final static String CONFIG_SERVER_INDEX = "CONFIG_SERVER_INDEX";

	/**
	 * 缓存首页显示的商品信息
	 */
	public static void saveGoods(List<SellingProduct> goodsList) {
		// Gson writes a null list as "null", which getGoods then parses back to null instead of an
		// empty list.
		String goodsJsonStr = new Gson().toJson(goodsList);
		setStringValue(RuntimeContext.appContext, HOME_GOODS, goodsJsonStr);
	}

	/**
	 * 读取首页显示的商品信息
	 */
	public static List<SellingProduct> getGoods() {
		// When nothing has been saved, the "[]" default parses to an empty list.
		String homeGoodsJsonStr = getStringValue(RuntimeContext.appContext, HOME_GOODS, "[]");
		List<SellingProduct> goodsList = new Gson().fromJson(homeGoodsJsonStr, new TypeToken<List<SellingProduct>>() {
		}.getType());
		return goodsList;
	}

	/**
	 * 缓存购物车的商品信息
	 */
	public static void saveShoppingCartGoods(Map<String, Integer> shoppingCartGoods) {
		String goodsJsonStr = new Gson().toJson(shoppingCartGoods);
		setStringValue(RuntimeContext.appContext, SHOPPING_CART_GOODS, goodsJsonStr);
	}

	/**
	 * 读取购物车的商品信息
	 */
	public static Map<String, Integer> getShoppingCartGoods() {
		// When nothing has been saved, the "{}" default parses to an empty map.
		String shoppingCartGoodsJsonStr = getStringValue(RuntimeContext.appContext, SHOPPING_CART_GOODS, "{}");
		Map<String, Integer> shoppingCartGoods = new Gson().fromJson(shoppingCartGoodsJsonStr,
				new TypeToken<Map<String, Integer>>() {
				}.getType());
		return shoppingCartGoods;
	}

	/**
	 * 读取购物车中商品总数
	 */
	public static Integer getShoppingCartGoodsNum() {
		// Example: after setShoppingCartGoodsNum(5) the stored "5" parses to 5. Any non-decimal
		// stored text makes parseInt throw NumberFormatException.
		return Integer.parseInt(getStringValue(RuntimeContext.appContext, SHOPPING_CART_GOODS_NUM, "0"));
	}

	/**
	 * 设置购物车中商品总数
	 */
	public static void setShoppingCartGoodsNum(Integer num) {
		// A null count is stored as "0", so the getter never has to parse the text "null".
		setStringValue(RuntimeContext.appContext, SHOPPING_CART_GOODS_NUM, num == null ? "0" : num.toString());
	}

	/**
	 * 存储cookie信息
	 */
	public static void setCookie(String cookieValue) {
		setStringValue(RuntimeContext.appContext, JSESSIONID, cookieValue);
	}

	/**
	 * 获取cookie信息
	 */
	public static String getCookie() {
		return getStringValue(RuntimeContext.appContext, JSESSIONID, "");
	}

	/**
	 * 存储服务器验证码
	 */
	public static void setVerifyCode(String verifyCode) {
		setStringValue(RuntimeContext.appContext, VERIFY_CODE, verifyCode);
	}

	/**
	 * 获取服务器验证码
	 */
	public static String getVerifyCode() {
		return getStringValue(RuntimeContext.appContext, VERIFY_CODE, "");
	}

    /**
     * 用户登录的电话号码
     */
    public static void setUserTelephone(String userTelephone) {
        setStringValue(RuntimeContext.appContext, GKUtils.USER_TELEPHONE, userTelephone);
    }

    /**
     * 用户登录的电话号码
     */
    public static String getUserTelephone() {
        return getStringValue(RuntimeContext.appContext, USER_TELEPHONE, "");
    }


    /**
     * Reads the server list from resources, so the result does not depend on the stored index.
     */
    public static String[] getDefaultServer(Context context) {
        return context.getResources().getStringArray(R.array.server);
    }

    /**
	 * 获取当前的配置的 服务器信息 用户更改
	 */
    public static int getConfigServerIndex() {
        // Parsed the same way as the cart count. The stored index is not checked against the
        // length of the getDefaultServer array.
        return Integer.parseInt(getStringValue(RuntimeContext.appContext, CONFIG_SERVER_INDEX, "0"));
    }
    /**
     * 对当前的配置的 服务器信息 进行设置
     */
    public static void setConfigServerIndex(Integer index) {
        setStringValue(RuntimeContext.appContext, CONFIG_SERVER_INDEX, index == null ? "0" : index.toString());
    }



}
