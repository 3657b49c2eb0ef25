/*
 * Wraps Retrofit calls to the consumer gateway. Each public helper takes a RemoteService from a
 * shared, lazily rebuilt RestAdapter, fires one asynchronous request and hands the outcome to a
 * GkResult, often first storing the payload (cookie, addresses, cart count) in RuntimeContext. The
 * adapter, its context, cookie mode, interceptor and server URL sit in static fields. The adapter
 * is rebuilt only when the caller's context or the cookie mode changes. Failed requests are routed
 * through MyErrorHandler, which reports each error once per time bucket, starts a re-login on 403
 * and may open an error screen.
 */
package com.torravo.jpcf.goldkitchen.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.EmptyFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.DateFormatUtil;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.SystemUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.MainActivity;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.api.module.SellingProduct;
import com.torravo.jpcf.goldkitchen.api.module.ShoppingCartProduct;
import com.torravo.jpcf.goldkitchen.utils.ResponseUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 封装服务请求的辅助类
 */
public class RemoteHelper {

	protected static final String TAG = "Remote";
	/**
	 * Base URL for the adapter. It is filled from RuntimeContext.getServer() with an https scheme
	 * only while building an adapter and only when blank; it is read nowhere else.
	 */
	private static String serverUrl;

	/**
	 * 认证失败后, 允许发送重试几次.
	 */
	static int tryAuthCount = 1;

	/**
	 * 构建带Cookie的请求, 缺省为true
	 */
	private static boolean WITH_COOKIE = true;

	/**
	 * 显示的上下文.
	 */
	private static Context ctx;

	/**
	 * 请求头拦截器.
	 */
	private static RequestInterceptor requestInterceptor;

	/**
	 * Cached adapter returned by getAdapter. Alternating cookie and cookieless calls, or calls
	 * from different contexts, replace it each time.
	 */
	private static RestAdapter restAdapter;

	/**
	 * 获取短信验证码, 并保存返回的Cookie.
	 */
	public static void secretKey(final Context context, String telNo, final GkResult<?> result) {
		// The code request goes out without the stored cookie; the cookie in its response is what
		// later cookie-bearing requests send.
		RemoteService remoteService = createWithoutCookie(context);
		remoteService.secretKey(telNo, new Callback<Response>() {

			@Override
			public void failure(RetrofitError retrofitError) {
				UIUtils.toastMsg(context, "获取验证码失败, 请重试");
				result.failure("获取验证码失败, 请重试");
			}

			@Override
			public void success(Response response, Response response2) {
				// The cookie is taken from the response headers and stored in RuntimeContext,
				// where HeadersWithCookie reads it on every later request; the result gets no
				// data, only the URL.
				String cookie = ResponseUtils.getHeaderCookie(response);
				RuntimeContext.setCookie(cookie);
				result.success(null, response.getUrl());
			}
		});
	}

	public static void getDefaultAddresses(final Context context, final GkResult<Address> result) {
		RemoteService remoteService = create(context);
		remoteService.getDefaultAddresses(new Callback<Address>() {
			@Override
			public void success(Address address, Response response) {
				// The default address becomes the current user address before the caller is
				// notified.
				RuntimeContext.setUserAddress(address);
				result.success(address, response.getUrl());
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				result.failure("不能获取默认位置信息");
			}
		});
	}

	public static void getAddresses(final Context context, final GkResult<List<Address>> result) {
		RemoteService remoteService = create(context);
		remoteService.getAddresses(new Callback<List<Address>>() {
			@Override
			public void success(List<Address> addresses, Response response) {
				// The list replaces RuntimeContext.userAddressList even when empty, but the
				// current address is changed only when the list has entries.
				RuntimeContext.userAddressList = addresses;
				if (CollectionUtil.isNotEmpty(addresses)) {
					boolean defaultAddressExists = false;
					for (Address addr : addresses) {
						// Only the string "1" marks a default, and the first match wins. For A(0),
						// B(1), C(1), B is chosen; for A(0), B(0) nothing matches and the last
						// entry, B, is used.
						if ("1".equals(addr.getDefaultAddress())) {
							defaultAddressExists = true;
							RuntimeContext.setUserAddress(addr);
							break;
						}
					}
					if (!defaultAddressExists) {
						//没有默认的选择列表中最后一条作为默认
						RuntimeContext.setUserAddress(addresses.get(addresses.size() - 1));
					}
				}
				result.success(addresses, response.getUrl());
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				result.failure("获取用户收货地址信息失败");
			}
		});
	}

	public static void searchProductInHome(final Context context, final GkResult<Map<String, Object>> result) {
		// The search needs the user's coordinates, so without a stored address it fails at once
		// with a toast and sends no request.
		if (RuntimeContext.isNotExistsAddress()) {
			UIUtils.toastMsg(context, "加载商品信息失败, 原因: 没有获取到用户地址");
			result.failure("没有获取到用户地址");
			return;
		}

		RemoteService remoteService = create(context);
		// Longitude and latitude come from RuntimeContext at call time, not from the caller.
		remoteService.searchProductInHome(RuntimeContext.getUserLongitude(), RuntimeContext.getUserLatitude(), new Callback<Map<String, Object>>() {
			@Override
			public void failure(RetrofitError retrofitError) {
				UIUtils.toastMsg(context, "不能获取商品信息");
				result.failure("不能获取商品信息");
			}

			@Override
			public void success(Map<String, Object> map, Response response) {
				result.success(map, response.getUrl());
			}
		});
	}

	public static void searchProduct(final Context context, int startPos, int amount, String catalog, final GkResult<List<SellingProduct>> result) {
		if (RuntimeContext.isNotExistsAddress()) {
			UIUtils.toastMsg(context, "加载商品信息失败, 原因: 没有获取到用户地址");
			result.failure("没有获取到用户地址");
			return;
		}

		// startPos, amount and catalog are passed unchanged as query parameters alongside the
		// stored coordinates.
		RemoteService remoteService = create(context);
		remoteService.searchProduct(
				RuntimeContext.getUserLongitude(), RuntimeContext.getUserLatitude(), startPos, amount, catalog,
				new Callback<List<SellingProduct>>() {
					@Override
					public void failure(RetrofitError retrofitError) {
						// Unlike searchProductInHome, this failure shows no toast.
						result.failure("不能获取商品信息");
					}

					@Override
					public void success(List<SellingProduct> sellingProducts, Response response) {
						result.success(sellingProducts, response.getUrl());
					}
				});
	}

	public static void getShoppingCartGoods(final Context context, final String longitude, String latitude, final GkResult<List<ShoppingCartProduct>> result) {
		RemoteService remoteService = create(context);
		remoteService.getShoppingCartGoods(longitude, latitude, new Callback<List<ShoppingCartProduct>>() {
			// The cart count is set to the number of returned rows, so the callback expects a
			// non-null list.
			@Override
			public void success(List<ShoppingCartProduct> shoppingCartProducts, Response response) {
				//更新购物车数量
				RuntimeContext.setShoppingCartGoodsNum(shoppingCartProducts.size());
				result.success(shoppingCartProducts, response.getUrl());
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				UIUtils.toastMsg(context, "获取购物车商品信息失败");
				result.failure("获取购物车商品信息失败");
			}
		});
	}

    /**
     * 清除服务器地址, 下次请求时重新获取地址.
     */
    public static void clearServerInfo() {
        // Only the URL is cleared; an adapter already built keeps its endpoint until
        // isNeedCreateNew asks for a new one.
        serverUrl = null;
    }


	/**
	 * 构建默认的服务助手.
	 */
	public static RemoteService create(Context context) {
		// A new service proxy is created on each call, but all of them share the cached adapter.
		return getAdapter(context, true).create(RemoteService.class);
	}

	/**
	 * 构建不带cookie的请求操作. 
	 * 不允许外部直接调用.
	 */
	private static RemoteService createWithoutCookie(Context context) {
		return getAdapter(context, false).create(RemoteService.class);
	}

	/**
	 * Double-checked build: the outer check skips the lock when the cached adapter already fits,
	 * and the inner check stops a second thread that waited on the lock from building again.
	 */
	private static RestAdapter getAdapter(Context context, boolean withCookie) {
		if (isNeedCreateNew(context, withCookie)) {
			synchronized (RemoteHelper.class) {
				if (isNeedCreateNew(context, withCookie)) {
					// Mode and context are recorded so the next isNeedCreateNew call compares
					// against this adapter.
					WITH_COOKIE = withCookie;
					ctx = context;

					if (StringUtils.isBlank(serverUrl)) {
						serverUrl = "https://" + RuntimeContext.getServer();
					}

					if (withCookie) {
						// An existing HeadersWithCookie instance is reused, whereas the cookieless
						// mode always gets a fresh interceptor.
						if (requestInterceptor == null || !(requestInterceptor instanceof HeadersWithCookie)) {
							requestInterceptor = new HeadersWithCookie();
						}
					} else {
						requestInterceptor = new HeadersWithoutCookie();
					}

					// MyErrorHandler keeps this context, so errors on any service built from this
					// adapter show their UI on it.
					restAdapter = new RestAdapter.Builder()
							.setEndpoint(serverUrl)
							.setRequestInterceptor(requestInterceptor)
							.setErrorHandler(new MyErrorHandler(context))
							.setLogLevel(
									//不记录请求头和请求体, 避免Cookie和密码写入日志
									RestAdapter.LogLevel.BASIC
							).build();
				}
			}
		}
		return restAdapter;
	}

	private static boolean isNeedCreateNew(Context context, boolean withCookie) {
		// Example: create(a) followed by createWithoutCookie(a) rebuilds because the mode flipped,
		// and create(b) then rebuilds again because b does not equal a.
		return (restAdapter == null || ctx == null || !ctx.equals(context) || WITH_COOKIE != withCookie);
	}

	/**
	 * 添加缺省的Cookie
	 */
	static class HeadersWithCookie implements RequestInterceptor {

		@Override
		public void intercept(RequestFacade request) {
			// The cookie is read per request, so one saved after the adapter was built is still
			// sent; a blank cookie adds no headers.
			String cookie = RuntimeContext.getCookie();
			if (StringUtils.isNotBlank(cookie)) {
				request.addHeader("Set-Cookie", cookie);
                request.addHeader("Cookie", cookie);
			}
		}

	}

	static class HeadersWithoutCookie implements RequestInterceptor {

		@Override
		public void intercept(RequestFacade request) {
			// The stored cookie is never attached here; only an empty Set-Cookie and a JSON
			// content type are sent.
			request.addHeader("Set-Cookie", "");
			request.addHeader("Content-Type", "application/json; charset=utf-8");
		}

	}

	/**
	 * 错误处理, 记录错误日志, 并处理登录失效
	 */
	static class MyErrorHandler implements ErrorHandler {
		Context context;

		public MyErrorHandler(Context context) {
			this.context = context;
		}

		public Throwable handleError(RetrofitError cause) {
			String url = cause.getUrl();
			// Failures of the error-log endpoint itself are not reported, so a failing report
			// cannot trigger another report.
			if (url.indexOf("versionErrorLog") == -1) {
				String causeInfo = StringUtils.getStackTrace(cause.getCause());
				if (StringUtils.isBlank(causeInfo)) {
					causeInfo = cause.getMessage();
				}
				// The dedup key is an md5 of URL, cause text and time bucket: hourly (yyyyMMddHH),
				// or per minute (yyyyMMddHHmm) in the test environment. The same failure is sent
				// again only in a new bucket, or if ErrorLogKey no longer holds the key.
				String key = StringUtils.md5(url + "|" + causeInfo + "|" +
						DateFormatUtil.format(new Date(), "yyyyMMdd" + (RuntimeContext.isTestEnv() ? "HHmm" : "HH")));
				if (!RuntimeContext.ErrorLogKey.contains(key)) {
					RuntimeContext.ErrorLogKey.add(key);
					final Map<String, String> body = RuntimeContext.buildErrorLogInfo(
							url, "", causeInfo);
					RemoteHelper.create(context).versionErrorLog(body, new AdapterCallback<Response>() {
						@Override
						public void failure(RetrofitError error) {
							// If sending the report fails, the body is saved locally under the
							// same key.
							SystemUtil.saveErrorLog(context, body, key);
						}
					});
				}
			}

			// UI handling needs an Activity; for any other context the error is only reported and
			// returned.
			if (context instanceof Activity) {
				final Activity activity = (Activity) context;
				Response response = cause.getResponse();
				if (response != null) {
					int status = response.getStatus();
					switch (status) {
						//登录失效, 尝试重新登录
						case 403:
							// tryAuthCount starts at 1. A failed login increments it and a success
							// resets it to 1, so three failures raise it to 4, after which 403s
							// take the normal path below.
							if (RemoteHelper.tryAuthCount <= 3) {
								RuntimeContext.isLogin = false;
								RuntimeContext.tryLogin(activity, true, new GkResult<Object>() {
									@Override
									public void success(Object data, String requestUrl) {
										RemoteHelper.tryAuthCount = 1;
										RuntimeContext.isLogin = true;
										RuntimeContext.lastLoginTime = System.currentTimeMillis();
									}

									@Override
									public void failure(String error) {
										RemoteHelper.tryAuthCount++;
									}
								});

								// Returning right after starting the login means no error screen
								// appears for this 403.
								return cause;
							}
							break;
						default:
							break;
					}
				}

				// Error screens appear only while logged in. DEBUG_MODE shows full details;
				// otherwise only socket or unknown-host causes on MainActivity or
				// FragmentEmptyActivity open the retry screen.
				if (RuntimeContext.isLogin) {
					if (RuntimeContext.DEBUG_MODE) {
						showErrorDetail(activity, cause);
					} else {
						// 基础的错误信息显示
						if (context instanceof MainActivity || context instanceof FragmentEmptyActivity) {
							// Exceptions from starting the screen are swallowed, so handleError
							// still returns the cause.
							try {
								Throwable innerCause = cause.getCause();
								if (innerCause instanceof SocketException || innerCause instanceof UnknownHostException) {
									Bundle params = new Bundle();
									params.putString("text", "网络连接异常, 请检查网络后重试~");
									params.putString("btn", "重试");
									params.putInt("img", R.drawable.empty_net);
									params.putBoolean("RandomColor", false);
									FragmentEmptyActivity.start(
											activity, EmptyFragment.class, params);
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
			return cause;
		}

		public void showErrorDetail(Activity activity, RetrofitError cause) {
			StringBuffer reason = new StringBuffer();
			reason.append("RequestUrl:").append(cause.getUrl());
			reason.append("\n").append(cause.toString());
			Response response = cause.getResponse();
			if (response != null && response.getStatus() > 200) {
				reason.append("\n").append("Headers:").append(response.getHeaders());
				reason.append("\n").append("Status:").append(response.getStatus());
				reason.append("\n").append("Reason:").append(response.getReason());
			}
			if (cause.getCause() instanceof ConnectException
					&& cause.getUrl().startsWith("https://192")) {
				reason.append("\n").append("Reason:").append("访问内网地址, 请打开WIFI网络");
			}
			if (cause.getMessage() != null
					&& cause.getMessage().startsWith("404 Not Found")) {
				reason.append("\n").append("Reason:").append("连接服务器无此地址, 请检查服务器:" + cause.getUrl());
			}

			Bundle params = new Bundle();
			params.putString("text", reason.toString());
			params.putString("btn", "重试");
			params.putInt("img", R.drawable.empty_net);
			params.putBoolean("RandomColor", false);
			FragmentEmptyActivity.start(
					activity, EmptyFragment.class, params);
		}

	}

}
