/*
 * Runs the Me tab, settings, logout, about, version-check and error-report flows of the app under
 * Robolectric against a shared BackendServer. setUp resets the server and the app's static session
 * state, and marks the first-run guide as seen so MainActivity opens on its tabs. tearDown drains
 * in-flight calls so that no reply lands in the next test. Tests log in by storing a phone and
 * token with storeLogin and letting the app log itself in, then turn the main looper with await
 * until the replies have arrived. The private helpers read the fragment class of a started screen,
 * fetch a DialogFragment's dialog by tag and read a dialog's text.
 */
package com.torravo.jpcf.goldkitchen;

import static com.torravo.jpcf.goldkitchen.LoginJobsTest.TEL;
import static com.torravo.jpcf.goldkitchen.LoginJobsTest.await;
import static com.torravo.jpcf.goldkitchen.LoginJobsTest.awaitToast;
import static com.torravo.jpcf.goldkitchen.TestSupport.tap;
import static com.torravo.jpcf.goldkitchen.TestSupport.text;
import static com.torravo.jpcf.goldkitchen.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.utils.SystemUtil;
import com.torravo.jpcf.goldkitchen.ui.me.AboutFragment;
import com.torravo.jpcf.goldkitchen.ui.me.SettingsFragment;
import com.torravo.jpcf.goldkitchen.ui.order.OrdersFragment;
import com.torravo.jpcf.goldkitchen.ui.order.SafetyTraceFragment;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Me page, logout, about and service phone, version check and upgrade, error and crash logs. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

	/**
	 * Reset before each test; tests use it to seed logins and versions and to read back the
	 * version and error logs the app sent.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built: it clears RuntimeContext's login flags, cookie,
		// phone and token and resets the re-login counter, so no test sees the previous test's
		// session.
		server = TestSupport.server();
		// Without this value the app would show its first-run guide instead of MainActivity's
		// tabs.
		GKUtils.setStringValue(RuntimeContext.appContext, "GuideFirstLoad", "false");
	}

	@After
	public void tearDown() throws InterruptedException {
		// Turns the looper until no Retrofit call has been in flight for three polls in a row (at
		// most 10 s), because a reply that came after the test ended would run in the next test.
		TestSupport.drain();
	}

	@Test
	public void mePageShowsLoginOrThePhoneAndItsRowsNeedALogin() throws Exception {
		// No login is stored yet, so the Me page starts in its logged-out layout.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		tap(main.get(), R.id.tab_me);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.me_no_login).getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.me_login).getVisibility());
		// A protected row tapped while logged out starts LoginActivity instead of its own screen.
		main.get().findViewById(R.id.my_safety_trace).performClick();
		assertTrue(shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName().endsWith("LoginActivity"));

		TestSupport.storeLogin(server, TEL);
		// Storing the phone and token does not change the page by itself; the pause and resume let
		// the Me page pick up the stored login, and await turns the looper until the reply shows
		// the logged-in layout.
		main.pause().resume();
		await(() -> main.get().findViewById(R.id.me_login).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.get().findViewById(R.id.me_no_login).getVisibility());
		assertEquals(TEL, text(main.get(), R.id.user_nick_name));
		// Each row now starts FragmentEmptyActivity with its fragment class in the "fagmentCls"
		// extra, which opened() reads back.
		assertEquals(OrdersFragment.class.getName(), opened(main.get(), R.id.my_order));
		assertEquals(SafetyTraceFragment.class.getName(), opened(main.get(), R.id.my_safety_trace));
		assertEquals(SettingsFragment.class.getName(), opened(main.get(), R.id.btn_settings));
	}

	@Test
	public void logoutEndsTheSessionAndTheAppActsLoggedOut() throws Exception {
		// Stored before MainActivity is built, so the app logs in silently while it starts.
		TestSupport.storeLogin(server, TEL);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		tap(main.get(), R.id.tab_me);
		await(() -> main.get().findViewById(R.id.me_login).getVisibility() == View.VISIBLE);
		settle(); // the tab host and the Me page each logged in: both answers are in
		main.get().findViewById(R.id.btn_settings).performClick();
		FragmentEmptyActivity settings = TestSupport.startNext(main.get(), FragmentEmptyActivity.class);
		await(() -> settings.findViewById(R.id.btn_logout).getVisibility() == View.VISIBLE);
		// Captured before logout so that the server can afterwards be asked whether it still
		// accepts this cookie.
		String cookie = RuntimeContext.getCookie();
		// The cart is written to storage, and the static cache is then emptied by reflection so
		// the later read has to come from storage; the empty result after logout therefore shows
		// that the stored cart was cleared.
		GKUtils.saveShoppingCartGoods(java.util.Collections.singletonMap("line1", 2));
		java.lang.reflect.Field cart = RuntimeContext.class.getDeclaredField("shoppingCartGoods");
		cart.setAccessible(true);
		cart.set(null, null); // the stored cart, not yet read in this run
		settings.findViewById(R.id.btn_logout).performClick();
		// The logout confirmation is the DialogFragment tagged "LogoutDlg"; here the negative
		// button carries the confirm label, so that is the button clicked.
		Dialog dialog = dialog(settings, "LogoutDlg");
		assertEquals("现在退出", dialogText(dialog, R.id.negativeButton));
		dialog.findViewById(R.id.negativeButton).performClick();
		await(settings::isFinishing);
		awaitToast("注销成功!");
		// A 403 shows that the server ended the session, not only that the app forgot it.
		assertEquals(403, TestSupport.status(cookie));
		// With phone and token emptied, the app has nothing left to log in with silently.
		assertEquals("", GKUtils.getUserTelephone());
		assertEquals("", GKUtils.getVerifyCode());
		assertTrue(GKUtils.getShoppingCartGoods().isEmpty());
		// the cart count cleared with the session counts on from the stored value
		RuntimeContext.incrementShoppingCartGoodsNum(1);
		// The stored cart is empty after logout, so one increment gives exactly 1.
		assertEquals(Integer.valueOf(1), RuntimeContext.getShoppingCartGoodsNum());

		// the login screen opens; the user leaves it and is logged out
		Intent next = shadowOf(settings).getNextStartedActivity();
		// Logout opens the login screen with onlyLogin set; building it and stopping it without
		// logging in acts as the user backing out.
		assertTrue(next.getBooleanExtra("onlyLogin", false));
		Robolectric.buildActivity(LoginActivity.class, next).setup().pause().stop();
		// On resume the Me page reads the session again and must show the logged-out layout.
		main.pause().resume();
		TestSupport.idle();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.me_no_login).getVisibility());
		// The basket tab needs a login too: tapping it starts LoginActivity, and the Me page stays
		// logged out.
		tap(main.get(), R.id.tab_basket);
		assertTrue(shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName().endsWith("LoginActivity"));
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.me_no_login).getVisibility());
	}

	@Test
	public void aboutShowsTheVersionAndServicePhoneOpensTheDialer() {
		// Settings is opened directly with no login; FragmentEmptyActivity chooses its fragment
		// from the "fagmentCls" extra.
		Intent intent = new Intent(RuntimeContext.appContext, FragmentEmptyActivity.class).putExtra("fagmentCls", SettingsFragment.class.getName());
		FragmentEmptyActivity settings = Robolectric.buildActivity(FragmentEmptyActivity.class, intent).setup().get();
		// While logged out, the logout button is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.btn_logout).getVisibility());
		settings.findViewById(R.id.about_line).performClick();
		FragmentEmptyActivity about = TestSupport.startNext(settings, FragmentEmptyActivity.class);
		assertTrue(about.getSupportFragmentManager().getFragments().get(0) instanceof AboutFragment);
		assertEquals("v 2.1.0", text(about, R.id.version));
		settings.findViewById(R.id.service_phone_line).performClick();
		// The service phone row opens the dialer with ACTION_DIAL, not a direct call, and its tel:
		// URI is built from the service_phone_number string.
		Intent dial = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + settings.getString(R.string.service_phone_number), dial.getData().toString());
	}

	@Test
	public void optionalUpgradeIsPutOffAndTheVersionLogGoesOncePerPhoneAndVersion() throws Exception {
		// Here the version list holds the app's own V2R1C0B01 as well as the newest, and the
		// dialog offers a put-off button; in the forced test the list holds only the newest.
		server.setVersion("V2R2C0B01", "V2R1C0B01,V2R2C0B01");
		TestSupport.storeLogin(server, TEL);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The check runs at start; dialog() waits for the "VersionDialog" fragment and returns its
		// Dialog.
		Dialog dialog = dialog(main.get(), "VersionDialog");
		assertEquals("发现新版本 v 2.2.0", dialogText(dialog, R.id.title));
		assertEquals("立刻更新", dialogText(dialog, R.id.positiveButton));
		assertEquals("下次再说", dialogText(dialog, R.id.negativeButton));
		// Once put off, the dialog stays away after a pause and resume within the same run.
		dialog.findViewById(R.id.negativeButton).performClick();
		main.pause().resume();
		TestSupport.idle();
		assertNull(main.get().getSupportFragmentManager().findFragmentByTag("VersionDialog"));
		// One version log arrives for the logged-in user: userId is "yh_" followed by the phone,
		// and version is the installed V2R1C0B01.
		await(() -> server.versionLogs().size() == 1);
		Map<String, String> log = server.versionLogs().get(0);
		assertEquals("yh_" + TEL, log.get("userId"));
		assertEquals("V2R1C0B01", log.get("version"));

		// the next start asks again, but does not log the same version again
		((GkApplication) RuntimeEnvironment.getApplication()).onCreate();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		dialog(again, "VersionDialog");
		settle();
		assertEquals(1, server.versionLogs().size());
	}

	@Test
	public void forcedUpgradeDownloadsTheApkAndStartsItsInstall() throws Exception {
		// Only the newest version is listed, so the upgrade is forced and the negative button
		// carries a different label.
		server.setVersion("V2R2C0B01", "V2R2C0B01");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = dialog(main, "VersionDialog");
		assertEquals("先不更新", dialogText(dialog, R.id.negativeButton));
		// Accepting shows a progress dialog while the apk downloads.
		dialog.findViewById(R.id.positiveButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The app kills its own process after starting the install; Robolectric only records the
		// kill, so the test goes on.
		await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		Intent install = shadowOf(main).getNextStartedActivity();
		// Other activities may be started first; the loop skips ahead to the first ACTION_VIEW
		// intent.
		while (!Intent.ACTION_VIEW.equals(install.getAction())) {
			install = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The download must land in external storage as youchu.apk, the install intent must point
		// at that file, and its bytes must equal what the server serves for V2R2C0B01.
		File apk = new File(Environment.getExternalStorageDirectory(), "youchu.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		byte[] served = new java.net.URL(TestSupport.BASE + "/apk/consumer-V2R2C0B01.apk").openStream().readAllBytes();
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		// The progress dialog is closed once the download has finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedCallsAndCrashesAreReportedOnceAndUnsentOnesAtTheNextStart() throws Exception {
		// A two-digit phone number makes the sms/secretKey call fail, which gives a failure toast
		// and one error report whose url ends with that number.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phone_number, "12");
		login.findViewById(R.id.btn_verification_code).performClick();
		awaitToast("获取验证码失败, 请重试");
		await(() -> server.errorLogs().size() == 1);
		assertTrue(server.errorLogs().get(0).get("url").endsWith("/sms/secretKey/12"));
		// The toast is reset so that awaitToast waits for a new one; the same failing call a
		// second time still toasts but sends no second report.
		ShadowToast.reset();
		login.findViewById(R.id.btn_verification_code).performClick();
		awaitToast("获取验证码失败, 请重试");
		settle();
		assertEquals(1, server.errorLogs().size());

		// no network: the report cannot be sent and is kept
		int closed;
		// Port 0 binds a free port, and the try closes it again, so nothing listens there and
		// calls to it fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// Points the app at the closed port and clears the cached server info, so the next call
		// fails and its report cannot be sent; the report is kept on the device.
		RuntimeContext.server = "127.0.0.1:" + closed;
		com.torravo.jpcf.goldkitchen.api.RemoteHelper.clearServerInfo();
		LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(offline, R.id.phone_number, TEL);
		offline.findViewById(R.id.btn_verification_code).performClick();
		await(() -> SystemUtil.getErrorLogs(offline).size() == 1);
		// An uncaught exception on a thread named "worker" is stored as a report too, later seen
		// with the url "crash:worker".
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		worker.start();
		worker.join();
		assertEquals(2, SystemUtil.getErrorLogs(offline).size());

		// Back to the live port; running the application's onCreate again acts as the next start,
		// which sends the stored reports and removes them.
		RuntimeContext.server = "127.0.0.1:" + TestSupport.PORT;
		com.torravo.jpcf.goldkitchen.api.RemoteHelper.clearServerInfo();
		((GkApplication) RuntimeEnvironment.getApplication()).onCreate();
		// Three reports in all: the first one plus the two that were stored.
		await(() -> server.errorLogs().size() == 3 && SystemUtil.getErrorLogs(offline).isEmpty());
		List<Map<String, String>> logs = server.errorLogs();
		String sent = logs.get(1).get("url") + logs.get(2).get("url");
		// The order of the two sent reports is not fixed, so their urls and their traces are
		// joined before checking; the stored url keeps the closed port it was made with.
		assertTrue(sent, sent.contains(closed + "/jpcf_consumer_sgw/sgw/consumer/user/sms/secretKey/" + TEL) && sent.contains("crash:worker"));
		assertTrue((logs.get(1).get("trace") + logs.get(2).get("trace")).contains("IllegalStateException: boom"));
	}

	/** Lets replies still in flight arrive. */
	static void settle() throws InterruptedException {
		// Idles the looper, gives network threads 300 ms to answer, then idles again so that their
		// callbacks run.
		TestSupport.idle();
		Thread.sleep(300);
		TestSupport.idle();
	}

	private static String opened(Activity from, int row) {
		// Returns the "fagmentCls" extra of the intent that the row's click started.
		from.findViewById(row).performClick();
		return shadowOf(from).getNextStartedActivity().getStringExtra("fagmentCls");
	}

	private static Dialog dialog(FragmentActivity activity, String tag) {
		// Waits until the fragment is added, then idles once more so its dialog exists before
		// getDialog is read.
		await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		TestSupport.idle();
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
	}
}
