package com.torravo.jpcf.goldkitchen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.torravo.jpcf.goldkitchen.api.RemoteHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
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
	public static final String BASE = "http://127.0.0.1:" + PORT + "/jpcf_consumer_sgw";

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
		String cookie = post(BASE + "/sgw/consumer/user/sms/secretKey/" + telNo, null, null).split(";")[0];
		String body = "{\"telNo\":\"" + telNo + "\",\"secretKey\":\"" + server.smsCode(telNo) + "\"}";
		String reply = post(BASE + "/sgw/consumer/user/loginBySec", cookie, body);
		String token = reply.replaceAll(".*\"password\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		RuntimeContext.setUserTelephone(telNo);
		RuntimeContext.setVerifyCode(token);
		return token;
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowApplication app() {
		return shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
	}
}
