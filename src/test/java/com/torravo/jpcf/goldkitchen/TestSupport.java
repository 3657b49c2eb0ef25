package com.torravo.jpcf.goldkitchen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared steps of the app's job tests: the backend stand-in, the app's static state, waiting for replies. */
public final class TestSupport {

	/** The stand-in's port: R.array.server's first entry (8090), unless -Dbackend.port names another. */
	public static final int PORT = Integer.getInteger("backend.port", BackendServer.DEFAULT_PORT);
	public static final String BASE = "https://127.0.0.1:" + PORT + "/jpcf_consumer_sgw";

	private TestSupport() {}

	/** The backend stand-in in its seed state; the app's static session state back to a fresh start. */
	public static BackendServer server() {
		BackendServer server = BackendServer.shared();
		server.reset();
		RuntimeContext.isLogin = false;
		RuntimeContext.lastLoginTime = 0;
		RuntimeContext.isLoginShow = false;
		RuntimeContext.DEBUG_MODE = false;
		RuntimeContext.checkVersionEnable = true;
		RuntimeContext.userAddress = null;
		RuntimeContext.userAddressList.clear();
		RuntimeContext.badgeView = null;
		RuntimeContext.server = PORT == BackendServer.DEFAULT_PORT ? null : "127.0.0.1:" + PORT;
		RuntimeContext.allServer = null;
		RuntimeContext.ErrorLogKey.clear();
		RuntimeContext.setCookie("");
		RuntimeContext.setUserTelephone("");
		RuntimeContext.setVerifyCode("");
		RemoteHelper.clearServerInfo();
		try {
			// the 403 re-login gives up after three failures in a process; each test starts afresh
			java.lang.reflect.Field tries = RemoteHelper.class.getDeclaredField("tryAuthCount");
			tries.setAccessible(true);
			tries.setInt(null, 1);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return server;
	}

	/** {@link #server()}, no cached session or cart, and the first-run guide already seen: the app starts on its tabs. */
	public static BackendServer serverPastTheGuide() {
		BackendServer server = server();
		RuntimeContext.clearSession();
		GKUtils.setStringValue(RuntimeContext.appContext, "GuideFirstLoad", "false");
		return server;
	}

	/** Runs the main looper until the condition holds, at most 10 s. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Logs telNo in on the server by SMS code and stores the phone and login token as the app does, so tryLogin logs in by itself. */
	public static String storeLogin(BackendServer server, String telNo) throws Exception {
		String token = smsLogin(server, telNo)[1];
		RuntimeContext.setUserTelephone(telNo);
		RuntimeContext.setVerifyCode(token);
		return token;
	}

	/**
	 * Orders for telNo through the stand-in as the app does: SMS login, an address near shops 0007 and 0012, each offer
	 * ("productId/franchiserId") into the cart, order/add, order/pay with payType and deliveryType ("1" pays offline and
	 * starts fulfilment). Answers the orderId.
	 */
	public static String placeOrder(BackendServer server, String telNo, String payType, String deliveryType, String... offers) throws Exception {
		String cookie = userSession(server, telNo);
		String addressId = postAs(cookie, "/sgw/Users/Addresses", "{\"location\":{\"longitude\":\"120.1900\",\"latitude\":\"30.2820\"},"
				+ "\"defaultAddress\":\"0\",\"receiver\":\"王小明\",\"mobilePhone\":\"" + telNo + "\",\"adressPart1\":\"浙江省杭州市下城区\",\"adressPart2\":\"中山北路1号\"}", "addressId");
		StringBuilder lines = new StringBuilder();
		for (String offer : offers) {
			String[] pf = offer.split("/");
			String line = postAs(cookie, "/sgw/shoppingCart/add",
					"{\"productId\":\"" + pf[0] + "\",\"franchiserId\":\"" + pf[1] + "\",\"promotionId\":\"0\",\"count\":\"1\"}", "id");
			lines.append(lines.length() == 0 ? "" : ",").append("{\"id\":\"").append(line).append("\",\"productId\":\"")
					.append(pf[0]).append("\",\"franchiserId\":\"").append(pf[1]).append("\",\"count\":1}");
		}
		String orderId = postAs(cookie, "/sgw/order/add",
				"{\"address\":{\"addressId\":\"" + addressId + "\"},\"shoppingCartList\":[" + lines + "]}", "orderId");
		post(BASE + "/sgw/order/pay", cookie, "{\"orderId\":\"" + orderId + "\",\"payType\":\"" + payType + "\",\"deliveryType\":\""
				+ deliveryType + "\",\"hopeSendTime\":\"\",\"hopeSendTime2\":\"\"}");
		return orderId;
	}

	/** Moves a paid order on until every sub-order is delivered, then confirms receipt of each on the server: orderStatus "2". */
	public static void completeOrder(BackendServer server, String telNo, String orderId) throws Exception {
		try {
			while (true) {
				server.advance(orderId);
			}
		} catch (IllegalStateException delivered) {
			// nothing left to move
		}
		String cookie = userSession(server, telNo);
		java.util.regex.Matcher sub = java.util.regex.Pattern.compile("\"id\":\"([^\"]+)\"").matcher(get(cookie, "/sgw/orderStatus/" + orderId));
		while (sub.find()) {
			post(BASE + "/sgw/order/" + sub.group(1) + "/receipt", cookie, "{}");
		}
	}

	/** A server session of telNo logged in by SMS code, for setting up the user's data with postAs. */
	public static String userSession(BackendServer server, String telNo) throws Exception {
		return smsLogin(server, telNo)[0];
	}

	/** sms/secretKey then loginBySec with the code the stand-in created: the new session's cookie and the user's login token. */
	private static String[] smsLogin(BackendServer server, String telNo) throws Exception {
		String cookie = post(BASE + "/sgw/consumer/user/sms/secretKey/" + telNo, null, null).split(";")[0];
		String reply = post(BASE + "/sgw/consumer/user/loginBySec", cookie, "{\"telNo\":\"" + telNo + "\",\"secretKey\":\"" + server.smsCode(telNo) + "\"}");
		return new String[] { cookie, field(reply, "password") };
	}

	/** POSTs json as that session to BASE + path (e.g. "/sgw/shoppingCart/add"); answers the reply's string value of key. */
	public static String postAs(String cookie, String path, String json, String key) throws Exception {
		return field(post(BASE + path, cookie, json), key);
	}

	/** GETs BASE + path (e.g. "/sgw/order/orderInfo?orderId=…") as that session; answers the reply's string value of key. */
	public static String getAs(String cookie, String path, String key) throws Exception {
		return field(get(cookie, path), key);
	}

	private static String get(String cookie, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestProperty("Cookie", cookie);
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.next();
		}
	}

	private static String field(String json, String key) {
		return json.replaceAll(".*\"" + key + "\"\\s*:\\s*\"([^\"]*)\".*", "$1");
	}

	/** The HTTP status the stand-in answers a protected call (GET Users/Addresses) made with that cookie: 200 for a live login, 403 otherwise. */
	public static int status(String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/sgw/Users/Addresses").openConnection();
		c.setRequestProperty("Cookie", cookie);
		return c.getResponseCode();
	}

	/** POSTs to the stand-in; answers the Set-Cookie header when there is no body, else the reply body. */
	static String post(String url, String cookie, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			c.getOutputStream().write(json.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			String reply = s.hasNext() ? s.next() : "";
			return json == null ? c.getHeaderField("Set-Cookie") : reply;
		}
	}

	/** The activity that the given one started last, created and resumed. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", next != null);
		assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(type.getName()));
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	/** A screen through FragmentEmptyActivity, as FragmentEmptyActivity.start opens it. */
	public static FragmentEmptyActivity open(Class<?> fragment, Bundle args) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentEmptyActivity.class);
		intent.putExtra("fagmentCls", fragment.getName());
		intent.putExtras(args);
		FragmentEmptyActivity activity = Robolectric.buildActivity(FragmentEmptyActivity.class, intent).setup().get();
		await("screen", () -> true);
		return activity;
	}

	/** Taps a tab of the main screen and lets its page settle. */
	public static void tap(MainActivity main, int tab) {
		main.findViewById(tab).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		idle();
	}

	/** The text of a TextView under an activity or a view, null without one. */
	public static String text(Object root, int id) {
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until no call of the app has been in flight for 60 ms, at most 10 s: the tests share one
	 * process, and an answer that came after its test ended would run in the next one.
	 */
	public static void drain() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Retrofit names a thread "Retrofit-<path>" while it calls, "Retrofit-Idle" otherwise
			boolean calling = Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().startsWith("Retrofit-") && !t.getName().equals("Retrofit-Idle"));
			idle();
			quiet = calling ? 0 : quiet + 1;
		}
	}
}
