/*
 * Declares the consumer gateway's HTTP API as a Retrofit interface. Retrofit generates its
 * implementation, and RemoteHelper obtains it through create or createWithoutCookie, so each call
 * gets that adapter's endpoint, headers and error handler. Every method returns void and delivers
 * the converted body, or a RetrofitError, to its final Callback. Paths are relative to the
 * adapter's https server URL: {name} segments come from @Path arguments, @Query arguments become
 * query parameters and @Body objects are converted into the request body.
 */
package com.torravo.jpcf.goldkitchen.api;

import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.api.module.Endpoint;
import com.torravo.jpcf.goldkitchen.api.module.SellingProduct;
import com.torravo.jpcf.goldkitchen.api.module.ShoppingCartProduct;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface RemoteService {

	/**
	 * {device} is filled from the device argument, and the reply arrives as an untyped map.
	 */
	@GET("/jpcf_consumer_sgw/sgw/Configuration/supportVersion/consumer/{device}")
	void supportVersion(@Path("device") String device, Callback<Map<String, Object>> cb);
	
	/**
	 * Coordinates are sent as strings, in the same longitude-then-latitude order used throughout
	 * this interface.
	 */
	@GET("/jpcf_consumer_sgw/sgw/search/endpoints")
	void searchEndpoints(@Query("longitude") String longitude,
			@Query("latitude") String latitude, Callback<List<Endpoint>> cb);

	/**
	 * This is where MyErrorHandler posts its reports; RemoteHelper skips reporting for any URL
	 * containing versionErrorLog, so failures here are saved locally instead.
	 */
	@POST("/jpcf_consumer_sgw/sgw/Configuration/versionErrorLog")
	void versionErrorLog(@Body Map<String, String> body,
						 Callback<Response> res);

	/**
	 * Same map body as versionErrorLog, with a raw Response and no converted reply.
	 */
	@POST("/jpcf_consumer_sgw/sgw/Configuration/versionLog")
	void versionLog(@Body Map<String, String> body,
						 Callback<Response> res);

    /**
     * Credentials go as a map body, and the reply is a flat string map.
     */
    @POST("/jpcf_consumer_sgw/sgw/consumer/user/loginByPwd")
    void loginByPwd(@Body Map<String, String> loginInfo, Callback<Map<String, String>> cb);

    /**
     * Same shapes as loginByPwd; the code comes from the secretKey request.
     */
    @POST("/jpcf_consumer_sgw/sgw/consumer/user/loginBySec")
    void loginBySec(@Body Map<String, String> loginInfo, Callback<Map<String, String>> cb);

    /**
     * The only call outside the sgw prefix. It returns a raw Response.
     */
    @POST("/jpcf_consumer_sgw/j_spring_security_logout")
    void logout(Callback<Response> cb);

	/**
	 * RemoteHelper.searchProductInHome fills both coordinates from the stored user address.
	 */
	@GET("/jpcf_consumer_sgw/sgw/search/ProductInHome")
	void searchProductInHome(@Query("longitude") String longitude, @Query("latitude") String latitude,
							 Callback<Map<String, Object>> callback);

	/**
	 * 商品详情查询
	 */
	@GET("/jpcf_consumer_sgw/sgw/search/sellingProduct")
	void detailProduct(@Query("productId") String productId, @Query("franchiserId") String franchiserId,
                       @Query("promotionId") String promotionId, Callback<SellingProduct> callback);

	/**
	 * Three product identifiers plus coordinates, all as query parameters.
	 */
	@GET("/jpcf_consumer_sgw/sgw/order/PromotionProduct")
	void searchPromotionProduct(@Query("longitude") String longitude, @Query("latitude") String latitude,
								@Query("productId") String productId, @Query("franchiserId") String franchiserId,
								@Query("promotionId") String promotionId,
								Callback<Map<String, Object>> callback);

    /**
     * 购买
     */
    @POST("/jpcf_consumer_sgw/sgw/order/pay")
    void payOrder(@Body Map<String, Object> orderInfo, Callback<Map<String, Object>> callback);

    /**
     * 提交订单后台生成订单数据
     */
    @POST("/jpcf_consumer_sgw/sgw/order/add")
    void addOrder(@Body Map<String, Object> orderInfo, Callback<Map<String, String>> callback);

	/**
	 * The order parameters travel as a map body and come back as an untyped map.
	 */
	@POST("/jpcf_consumer_sgw/sgw/order/orderConfirmation")
	void orderConfirmation(@Body Map<String, Object> orderParams, Callback<Map<String, Object>> callback);

	/**
	 * Same map-in, map-out shape as cloudBuying.
	 */
	@POST("/jpcf_consumer_sgw/sgw/order/panicBuying")
	void panicBuying(@Body Map<String, String> body, Callback<Map<String, String>> callback);

	@POST("/jpcf_consumer_sgw/sgw/order/cloudBuying")
	void cloudBuying(@Body Map<String, String> body, Callback<Map<String, String>> callback);

	/**
	 * orderIdBegin is passed as a query parameter; each list element is an untyped map.
	 */
	@GET("/jpcf_consumer_sgw/sgw/safety/latest")
	void getSafety(@Query("orderIdBegin") String orderIdBegin, Callback<List<Map<String,Object>>> cb);

	@GET("/jpcf_consumer_sgw/sgw/safety/order")
	void getOrderSafety(@Query("orderId") String orderId, Callback<List<Map<String,Object>>> cb);

	@GET("/jpcf_consumer_sgw/sgw/Banners")
	void getBanners(Callback<List<Map<String, Object>>> callback);

	/**
	 * RemoteHelper sends this through the cookieless adapter and asks for a raw Response so it can
	 * read the cookie header.
	 */
	@POST("/jpcf_consumer_sgw/sgw/consumer/user/sms/secretKey/{telNo}")
	void secretKey(@Path("telNo") String telNo, Callback<Response> callback);

	@GET("/jpcf_consumer_sgw/sgw/search/ProductInCloud")
	void searchProductInCloud(@Query("startPos") int startPos, @Query("amount") int amount,
							  Callback<List<Map<String, Object>>> callback);

	/**
	 * A POST whose only input, addressId, travels as a query parameter rather than a body.
	 */
	@POST("/jpcf_consumer_sgw/sgw/Users/Addresses/Default")
	void setDefaultAddresses(@Query("addressId") String addressId, Callback<Response> callback);

	/**
	 * The address id is placed in the path of a DELETE request.
	 */
	@DELETE("/jpcf_consumer_sgw/sgw/Users/Addresses/{addressId}")
	void deleteAddresses(@Path("addressId") String addressId, Callback<Response> callback);

	/**
	 * The Address object itself is converted into the request body.
	 */
	@POST("/jpcf_consumer_sgw/sgw/Users/Addresses")
	void postAddresses(@Body Address address, Callback<Response> callback);

	/**
	 * RemoteHelper.getAddresses stores this list and picks the current address from it.
	 */
	@GET("/jpcf_consumer_sgw/sgw/Users/Addresses")
	void getAddresses(Callback<List<Address>> callback);

	/**
	 * RemoteHelper.getDefaultAddresses stores this address as the current one.
	 */
	@GET("/jpcf_consumer_sgw/sgw/Configuration/defaultAddress")
	void getDefaultAddresses(Callback<Address> callback);

	@GET("/jpcf_consumer_sgw/sgw/Adertisements/{id}")
	void getBannerDetail(@Path("id") String id, Callback<Map<String, Object>> callback);

	@POST("/jpcf_consumer_sgw/sgw/order/alipayCallback")
	void alipayCallback(@Body Map<String, String> params, Callback<Response> callback);

	/**
	 * startPos and amount are sent as integer query parameters.
	 */
	@GET("/jpcf_consumer_sgw/sgw/orders")
	void orders(@Query("startPos") int startPos, @Query("amount") int amount, Callback<List<Map<String, Object>>> callback);

	@GET("/jpcf_consumer_sgw/sgw/orderDetail")
	void orderDetail(@Query("orderId") String orderId, Callback<Map<String, Object>> callback);

	/**
	 * The path segment {id} is bound to the parameter named orderId.
	 */
	@POST("/jpcf_consumer_sgw/sgw/order/{id}/receipt")
	void orderReceipt(@Path("id") String orderId, Callback<Response> callback);

	@GET("/jpcf_consumer_sgw/sgw/orderStatus/{orderId}")
	void orderStatus(@Path("orderId") String orderId, Callback<Map<String, Object>> callback);

	@POST("/jpcf_consumer_sgw/sgw/shoppingCart/add")
	void addToShoppingCart(@Body Map<String, String> params, Callback<Response> callback);

	/**
	 * As in orderReceipt, the orderId parameter fills {id}.
	 */
	@POST("/jpcf_consumer_sgw/sgw/shoppingCart/{id}/delete")
	void deleteFromShoppingCart(@Path("id") String orderId, Callback<Response> callback);

	/**
	 * RemoteHelper.getShoppingCartGoods sets the cart count from the size of this list.
	 */
	@GET("/jpcf_consumer_sgw/sgw/shoppingCarts")
	void getShoppingCartGoods(@Query("longitude") String longitude, @Query("latitude") String latitude,
							  Callback<List<ShoppingCartProduct>> callback);

	@GET("/jpcf_consumer_sgw/sgw/search/CloudProduct")
	void getCloudProduct(@Query("productId") String productId, @Query("franchiserId") String franchiserId,
						 @Query("promotionId") String promotionId, Callback<Map<String, Object>> cb);

	@GET("/jpcf_consumer_sgw/sgw/order/orderInfo")
	void orderInfo(@Query("orderId") String orderId, Callback<Map<String, Object>> callback);

	@GET("/jpcf_consumer_sgw/sgw/order/orderSubInfo")
	void orderSubInfo(@Query("orderId") String orderId, @Query("orderSubId") String orderSubId,
					  Callback<Map<String, Object>> callback);

	@GET("/jpcf_consumer_sgw/sgw/order/orderDispatchInfo")
	void orderDispatchInfo(@Query("orderId") String orderId, Callback<Map<String, Object>> cb);

	/**
	 * The method name differs from the path. RemoteHelper.searchProduct supplies the stored
	 * coordinates and passes startPos, amount and catalog through.
	 */
	@GET("/jpcf_consumer_sgw/sgw/search/ProductInCatalog")
	void searchProduct(@Query("longitude") String longitude, @Query("latitude") String latitude,
                       @Query("startPos") int startPos, @Query("amount") int amount,
                       @Query("catalog") String catalog, Callback<List<SellingProduct>> callback);


}
