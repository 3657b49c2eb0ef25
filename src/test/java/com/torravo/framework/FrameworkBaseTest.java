/*
 * Robolectric tests for the framework helpers and screens: error-log files and crash saving,
 * payment result parsing, string helpers, the dialog builder, time formatting, the progress
 * dialog's background task, and fragment pages and switching. Each test uses a plain Application
 * and sets up its own activity. The nested Kept and Other fragments serve the fragment tests.
 */
package com.torravo.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torravo.framework.alipay.PayResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.fragment.SmoothProgressBarDialogFragment;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.SystemUtil;
import com.torravo.framework.utils.ValueUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkBaseTest {

	@Test
	public void errorLogRoundTripKeepsMultiLineTraceAndOneFilePerKey() {
		Application app = RuntimeEnvironment.getApplication();
		Map<String, String> body = new LinkedHashMap<String, String>();
		body.put("url", "http://x/y");
		body.put("trace", "java.lang.Exception: a\n\tat b(C.java:1)\n\"q\" {x}");
		body.put("params", null);
		SystemUtil.saveErrorLog(app, body, "k1");
		SystemUtil.saveErrorLog(app, body, "k1");
		List<File> logs = SystemUtil.getErrorLogs(app);
		assertEquals(1, logs.size());
		Map<String, String> read = SystemUtil.readLogFromFile(logs.get(0));
		assertEquals(body.get("trace"), read.get("trace"));
		assertEquals("http://x/y", read.get("url"));
		assertNull(read.get("params"));
		assertTrue(SystemUtil.readLogFromFile(new File(app.getFilesDir(), "none")).isEmpty());
	}

	@Test
	public void crashIsSavedForTheNextStart() {
		Application app = RuntimeEnvironment.getApplication();
		final Throwable[] chained = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained[0] = e);
		CrashHandler.getInstance().init(app, (url, params, trace) -> {
			Map<String, String> m = new LinkedHashMap<String, String>();
			m.put("trace", trace);
			return m;
		});
		IllegalStateException crash = new IllegalStateException("boom");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(crash, chained[0]);
		List<File> logs = SystemUtil.getErrorLogs(app);
		assertEquals(1, logs.size());
		assertTrue(SystemUtil.readLogFromFile(logs.get(0)).get("trace").contains("boom"));
		// Restores the process-wide handler for later tests.
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void payResultParsesStatusMemoAndInfo() {
		PayResult paid = new PayResult("resultStatus={9000};memo={};result={out_trade_no=\"o1\"&total_fee=\"12.0\"&success=\"true\"}");
		assertTrue(paid.isPaySuccess());
		assertFalse(paid.isPayToBeConfirmed());
		assertEquals("o1", paid.getInfo().get("out_trade_no"));
		assertEquals("12.0", paid.getInfo().get("total_fee"));
		// The info map must accept new entries.
		paid.getInfo().put("from", "Mobile");

		PayResult pending = new PayResult("resultStatus={8000};memo={处理中};result={}");
		assertTrue(pending.isPayToBeConfirmed());
		assertFalse(pending.isPaySuccess());
		assertEquals("处理中", pending.getMemo());

		PayResult cancelled = new PayResult("resultStatus={6001};memo={用户中途取消};result={}");
		assertFalse(cancelled.isPaySuccess() || cancelled.isPayToBeConfirmed());
		assertEquals("6001", cancelled.getResultStatus());
		assertTrue(cancelled.getInfo().isEmpty());
	}

	@Test
	public void stringRules() {
		assertTrue(StringUtils.isBlank(" \t"));
		assertFalse(StringUtils.isNotBlank(null));
		assertEquals("http://h:1/img/a.png", StringUtils.getRealPath("http://h:1/api/x?y=1", "/img/a.png"));
		assertEquals("https://i/a.png", StringUtils.getRealPath(null, "https://i/a.png"));
		assertEquals("", StringUtils.getRealPath("", "a.png"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5("abc"));
		assertTrue(StringUtils.isUrl("www.example.com/page"));
		assertTrue(StringUtils.isUrl("http://127.0.0.1:8090/ad"));
		assertFalse(StringUtils.isUrl("新鲜蔬菜 每日直送"));
		assertEquals("", StringUtils.getStackTrace(null));
	}

	@Test
	public void dialogButtonRunsItsListenerAndCloses() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		final int[] clicks = new int[1];
		BaseDialogFragment dlg = new BaseDialogFragment.Builder().title("提示").msg("确定吗?")
				.negativeBtnText("取消").positiveBtnText("确定")
				.positiveClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clicks[0]++;
					}
				}).build();
		dlg.show(activity.getSupportFragmentManager(), "d");
		activity.getSupportFragmentManager().executePendingTransactions();
		View content = dlg.getDialog().findViewById(com.torravo.framework.R.id.msg);
		assertEquals("确定吗?", ((TextView) content).getText().toString());
		((Button) dlg.getDialog().findViewById(com.torravo.framework.R.id.positiveButton)).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, clicks[0]);
		assertFalse(dlg.isAdded());
	}

	@Test
	public void localTimesOfUnparseableValuesAreBlank() {
		assertEquals("", ValueUtils.getLocalTime("2026-01-02"));
		assertEquals("", ValueUtils.getLocalTimeRange("2026-01-02 09:00:00", "10:00", false));
	}

	@Test
	@Config(fontScale = 2f) // the largest font: the task's message takes two lines, so its view is laid out again
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loginDialogTaskRunsItsCallback() throws Exception {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Task bodies are collected instead of run, so the test decides when the background part
		// runs and on which thread.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		final int[] calls = new int[1];
		SmoothProgressBarDialogFragment dlg = new SmoothProgressBarDialogFragment();
		dlg.setCallback(() -> calls[0]++);
		dlg.show(activity.getSupportFragmentManager(), "login");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // shown and laid out
		Thread task = new Thread(tasks.get(0)); // the task's background part, off the main thread
		task.start();
		task.join();
		// Two seconds of looper time let the posted result and any delayed steps run before the
		// count is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, calls[0]);
	}

	public static class Kept extends BaseFragment {
		/**
		 * n survives recreation only through the saved state bundle.
		 */
		int n;
		@Override public void onCreate(Bundle saved) { super.onCreate(saved); n = saved == null ? 0 : saved.getInt("n"); }
		@Override public void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putInt("n", n); }
	}

	public static class Other extends BaseFragment {
		/**
		 * The pending transaction runs at once so that the returned fragment is attached when
		 * instances are compared.
		 */
		Fragment switchTo(Fragment from, Class<? extends Fragment> to) {
			Fragment f = switchFragment(R.id.fragment_full_empty, from, to);
			fm.executePendingTransactions();
			return f;
		}
	}

	@Test
	public void fragmentPageOpensForResultInTheCallersTaskAndKeepsItsFragmentWhenRecreated() {
		FragmentActivity caller = Robolectric.setupActivity(FragmentActivity.class);
		FragmentEmptyActivity.startActivityForResult(caller, Kept.class, new Bundle(), 7);
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // else an instant cancel
		ActivityController<FragmentEmptyActivity> page = Robolectric.buildActivity(FragmentEmptyActivity.class, started.intent).setup();
		((Kept) page.get().getSupportFragmentManager().findFragmentById(R.id.fragment_full_empty)).n = 5;
		Kept kept = (Kept) page.recreate().get().getSupportFragmentManager().findFragmentById(R.id.fragment_full_empty);
		assertEquals(5, kept.n);
		assertEquals(R.id.fragment_full_empty, kept.getFragmentLayout());
	}

	@Test
	public void switchingBackToAFragmentClassShowsTheSameFragment() {
		// The activity content gets a container with the id the switches use. The host is added
		// without a view, since it only drives the switching.
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		FrameLayout box = new FrameLayout(activity);
		box.setId(R.id.fragment_full_empty);
		activity.setContentView(box);
		Other host = new Other();
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		Fragment kept = host.switchTo(null, Kept.class);
		// Switching Kept, then Other, then Kept must return the first Kept instance, not a new
		// one.
		assertSame(kept, host.switchTo(host.switchTo(kept, Other.class), Kept.class));
	}
}
