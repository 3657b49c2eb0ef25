/*
 * Installed as the process-wide handler for uncaught exceptions, it turns the crashing thread's
 * name and stack trace into a map through the supplied LogInfoBuilder and saves that map with
 * SystemUtil.saveErrorLog, keyed by StringUtils.md5 of the trace. It then hands the exception on
 * to the handler that was installed before init, or kills the process when there was none.
 */
package com.torravo.framework;

import android.content.Context;

import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.SystemUtil;

import java.util.Map;

/**
 * 未捕获异常的处理: 保存错误日志 (下次启动时由RuntimeContext.checkErrorLog上传), 再交给原来的处理器.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * 构建错误日志的内容.
	 */
	public static interface LogInfoBuilder {
		Map<String, String> buildErrorLogInfo(String url, String params, String stackTraceString);
	}

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Context context;
	private LogInfoBuilder logInfoBuilder;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context, LogInfoBuilder logInfoBuilder) {
		this.context = context;
		this.logInfoBuilder = logInfoBuilder;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Calling init twice would otherwise record this same object as the previous handler, and
		// uncaughtException would then call itself without end.
		if (current != this) {
			defaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String trace = StringUtils.getStackTrace(ex);
		try {
			Map<String, String> body = logInfoBuilder.buildErrorLogInfo("crash:" + thread.getName(), "", trace);
			SystemUtil.saveErrorLog(context, body, StringUtils.md5(trace));
		} catch (Throwable e) {
			// 保存失败时仍交给原来的处理器
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
