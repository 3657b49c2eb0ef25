/*
 * Exercises the SMS-code login, the automatic re-login and the server chooser against the
 * BackendServer returned by TestSupport.server. The app's requests complete asynchronously, so
 * each step waits on server state, RuntimeContext fields or toasts through await and awaitToast
 * before asserting. RuntimeContext holds the state the tests set and read: isLogin, the cookie,
 * lastLoginTime, the server list and DEBUG_MODE. halfAnHourPasses ages the stored login so that
 * resuming MainActivity triggers a silent re-login.
 */
package com.torravo.jpcf.goldkitchen;

import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static com.torravo.jpcf.goldkitchen.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.jpcf.goldkitchen.ui.me.SettingsFragment;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** SMS login, silent re-login and 403, the hidden server chooser and debug toggle. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * One phone number, shared by the login and re-login tests, also used to look up the code the
	 * server sent.
	 */
	static final String TEL = "13900000007";
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		// Marks the guide as seen so MainActivity goes straight to its tabs, as AppStartTest
		// shows.
		GKUtils.setStringValue(RuntimeContext.appContext, "GuideFirstLoad", "false");
	}

	@After
	public void tearDown() throws InterruptedException {
		TestSupport.drain();
	}

	@Test
	public void smsCodeLoginLoadsTheAddressesAndOpensTheTabs() throws Exception {
		String cookie = TestSupport.userSession(server, TEL);
		// An address saved for this user beforehand is what the login later loads into
		// RuntimeContext.
		TestSupport.postAs(cookie, "/sgw/Users/Addresses", "{\"location\":{\"longitude\":\"120.1900\",\"latitude\":\"30.2820\"},"
				+ "\"defaultAddress\":\"0\",\"receiver\":\"王小明\",\"mobilePhone\":\"" + TEL + "\",\"adressPart1\":\"浙江省杭州市\",\"adressPart2\":\"中山北路1号\"}", "addressId");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone_number, TEL);
		TextView codeButton = login.findViewById(R.id.btn_verification_code);
		codeButton.performClick();
		// Asking for a code makes the server record one for TEL and gives the app a session
		// cookie.
		await(() -> server.smsCode(TEL) != null && !RuntimeContext.getCookie().isEmpty());
		// The countdown may already have ticked once, so 60 or 59 is accepted, and the button is
		// disabled meanwhile.
		assertTrue(codeButton.getText().toString().matches("(60|59)秒后可重新发送"));
		assertFalse(codeButton.isClickable());
		// Sixty seconds of looper time run the countdown to its end and restore the label.
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals("重新获取验证码", codeButton.getText().toString());

		type(login, R.id.invitation_code, server.smsCode(TEL));
		login.findViewById(R.id.loginbutton).performClick();
		await(login::isFinishing);
		assertTrue(RuntimeContext.isLogin);
		assertEquals("王小明", RuntimeContext.getUserAddress().getReceiver());
		// The stored verify code is 32 lowercase hex digits.
		assertTrue(GKUtils.getVerifyCode().matches("[0-9a-f]{32}"));
		// Login finishes, and the next started activity must be MainActivity.
		TestSupport.startNext(login, MainActivity.class);
	}

	@Test
	public void emptyFieldsSendNothingAndRejectedCodesResetTheButton() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		TextView codeButton = login.findViewById(R.id.btn_verification_code);
		codeButton.performClick();
		// Without a phone number the button only toasts and keeps its label.
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals("获取验证码", codeButton.getText().toString());
		type(login, R.id.phone_number, TEL);
		login.findViewById(R.id.loginbutton).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		TestSupport.idle();
		// No code was ever sent for TEL.
		assertNull(server.smsCode(TEL));

		codeButton.performClick();
		await(() -> server.smsCode(TEL) != null && !RuntimeContext.getCookie().isEmpty());
		String code = server.smsCode(TEL);
		// Any code that differs from the real one: "000000", or "111111" if the real one is
		// "000000".
		type(login, R.id.invitation_code, code.equals("000000") ? "111111" : "000000");
		login.findViewById(R.id.loginbutton).performClick();
		// A rejected code resets the button, empties the code field and clears the cookie.
		awaitToast("登录失败: 验证码不匹配~");
		assertEquals("获取验证码", codeButton.getText().toString());
		assertTrue(codeButton.isClickable());
		assertEquals("", text(login, R.id.invitation_code));
		assertEquals("", RuntimeContext.getCookie());

		// the failed try dropped the session, so the same code no longer counts
		type(login, R.id.invitation_code, code);
		login.findViewById(R.id.loginbutton).performClick();
		awaitToast("验证失败: 验证码已失效, 请重新获取~");
		assertEquals("获取验证码", codeButton.getText().toString());
		assertFalse(RuntimeContext.isLogin);
		// The app stays on the login screen.
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginOlderThanHalfAnHourAndA403LogInAgainWithoutAScreen() throws Exception {
		TestSupport.storeLogin(server, TEL);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> RuntimeContext.isLogin && !RuntimeContext.getCookie().isEmpty());
		SessionJobsTest.settle();
		String first = RuntimeContext.getCookie();

		main.pause();
		// While paused the login is aged, so resuming must log in again and obtain a new cookie.
		halfAnHourPasses();
		main.resume();
		await(() -> RuntimeContext.isLogin && !RuntimeContext.getCookie().equals(first));
		SessionJobsTest.settle();
		String second = RuntimeContext.getCookie();

		// the server forgets the session: the cart count is answered 403 and the app logs in again
		TestSupport.post(TestSupport.BASE + "/j_spring_security_logout", second, null);
		main.pause().resume();
		await(() -> RuntimeContext.isLogin && !RuntimeContext.getCookie().equals(second));
		// The new cookie is accepted by the server, and no activity was started, so the re-login
		// needed no screen.
		assertEquals(200, TestSupport.status(RuntimeContext.getCookie()));
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void failedReLoginOn403OpensLoginWhoseNewTokenLaterLogsInSilently() throws Exception {
		TestSupport.storeLogin(server, TEL);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> RuntimeContext.isLogin && !RuntimeContext.getCookie().isEmpty());
		SessionJobsTest.settle();

		server.reset(); // the server lost the user: 403, and the stored token is refused
		main.pause().resume();
		// The failed silent re-login opens a screen whose intent carries onlyLogin set to true.
		await(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(main.get()).peekNextStartedActivity();
		assertTrue(next.getBooleanExtra("onlyLogin", false));
		LoginActivity login = TestSupport.startNext(main.get(), LoginActivity.class);
		// The login screen is prefilled with the stored phone number.
		assertEquals(TEL, text(login, R.id.phone_number));
		String stale = RuntimeContext.getCookie();
		login.findViewById(R.id.btn_verification_code).performClick();
		// A cookie different from the stale one shows the code request opened a new session.
		await(() -> server.smsCode(TEL) != null && !RuntimeContext.getCookie().equals(stale));
		type(login, R.id.invitation_code, server.smsCode(TEL));
		login.findViewById(R.id.loginbutton).performClick();
		await(login::isFinishing);
		// With onlyLogin the screen just finishes, starting nothing, and isLoginShow is cleared.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(RuntimeContext.isLoginShow);

		String cookie = RuntimeContext.getCookie();
		main.pause();
		halfAnHourPasses();
		main.resume();
		// The token from this manual login now carries a silent re-login after the half hour.
		await(() -> RuntimeContext.isLogin && !RuntimeContext.getCookie().equals(cookie));
		TestSupport.idle();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void titleLongPressesPickTheServerAndFiveTapsToggleDebug() {
		// Loads the server list from resources and selects entry 0, so the first long press toasts
		// that server.
		RuntimeContext.allServer = RuntimeContext.appContext.getResources().getStringArray(R.array.server);
		RuntimeContext.serverIndex = 0;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View title = login.findViewById(R.id.title_line);
		title.performLongClick();
		assertEquals(RuntimeContext.getServer(), ShadowToast.getTextOfLatestToast());
		// Five taps in a row switch debug mode on.
		for (int i = 0; i < 5; i++) {
			title.performClick();
		}
		assertTrue(RuntimeContext.DEBUG_MODE);
		assertEquals("您已开启Debug模式", ShadowToast.getTextOfLatestToast());

		type(login, R.id.phone_number, "88880000");
		type(login, R.id.invitation_code, "111111");
		// With this phone and code typed, the first long press shows another toast, and the second
		// one opens the chooser.
		title.performLongClick();
		assertEquals(" O(∩_∩)O", ShadowToast.getTextOfLatestToast());
		title.performLongClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		// Picking entry 1 of the two switches the current server and stores index 1 in the config.
		shadowOf(chooser).clickOnItem(1);
		assertEquals("127.0.0.1:8091", RuntimeContext.getServer());
		assertEquals(1, GKUtils.getConfigServerIndex());

		// Settings: one long press shows the server, the second one switches debug back off
		Intent intent = new Intent(RuntimeContext.appContext, FragmentEmptyActivity.class).putExtra("fagmentCls", SettingsFragment.class.getName());
		FragmentEmptyActivity settings = Robolectric.buildActivity(FragmentEmptyActivity.class, intent).setup().get();
		View settingsTitle = settings.findViewById(R.id.title);
		settingsTitle.performLongClick();
		assertEquals("127.0.0.1:8091", ShadowToast.getTextOfLatestToast());
		assertTrue(RuntimeContext.DEBUG_MODE);
		settingsTitle.performLongClick();
		assertFalse(RuntimeContext.DEBUG_MODE);
	}

	/** The app's login is 31 minutes old (it reads the wall clock). */
	static void halfAnHourPasses() {
		// Subtracts 1,860,000 ms; each call ages the login by a further 31 minutes.
		RuntimeContext.lastLoginTime -= 31 * 60 * 1000;
	}

	static void await(java.util.function.BooleanSupplier condition) {
		// The label names what is being awaited.
		TestSupport.await("the app", condition);
	}

	static void awaitToast(String text) {
		// Waits until the latest toast equals text exactly.
		TestSupport.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
