/*
 * Stores error reports as JSON files in the errorlog folder under the app's files directory, one
 * file per key, and reads them back as string maps. It also opens the APK installer and the soft
 * keyboard. saveErrorLog, getErrorLogs and readLogFromFile work as a set: getErrorLogs lists that
 * folder, and readLogFromFile turns each file saveErrorLog wrote back into the map it was given.
 */
package com.torravo.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemUtil {

	private static final String TAG = "SystemUtil";
	private static final String ERROR_LOG_DIR = "errorlog";

	private static File getErrorLogDir(Context context) {
		return new File(context.getFilesDir(), ERROR_LOG_DIR);
	}

	/**
	 * 保存未能上传的错误日志, 文件名为key (同一key覆盖), 内容为JSON.
	 */
	public static void saveErrorLog(Context context, Map<String, String> body, String key) {
		File dir = getErrorLogDir(context);
		OutputStream out = null;
		try {
			// mkdirs returns false when the folder already exists, so its result is not checked; a
			// real failure shows when the stream opens.
			dir.mkdirs();
			// FileOutputStream truncates, so saving under the same key replaces the old report.
			out = new FileOutputStream(new File(dir, key));
			out.write(new JSONObject(body).toString().getBytes("UTF-8"));
		} catch (Exception e) {
			// Failures are only logged; the caller is not told.
			Log.e(TAG, "save error log failed", e);
		} finally {
			close(out);
		}
	}

	/**
	 * 保存的错误日志文件, 没有时为空列表.
	 */
	public static List<File> getErrorLogs(Context context) {
		File[] files = getErrorLogDir(context).listFiles();
		// listFiles gives null before the first save has created the folder.
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	/**
	 * 读回saveErrorLog保存的内容, 读不了时为空Map.
	 */
	public static Map<String, String> readLogFromFile(File file) {
		Map<String, String> body = new LinkedHashMap<String, String>();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The whole file goes into one buffer. The loop repeats because read may return fewer
			// bytes than asked, and it stops early at end of file.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			JSONObject json = new JSONObject(new String(bytes, 0, read, "UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// JSON nulls come back as Java null, matching null values given to saveErrorLog;
				// other values are read as strings.
				body.put(key, json.isNull(key) ? null : json.getString(key));
			}
		} catch (Exception e) {
			// A missing or unparsable file gives the empty map instead of an exception.
			Log.e(TAG, "read error log failed: " + file, e);
		} finally {
			close(in);
		}
		return body;
	}

	/**
	 * 打开系统安装界面安装APK.
	 */
	public static void installApk(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 为当前获得焦点的输入框弹出软键盘.
	 */
	public static void showKeyBoard(FragmentActivity activity) {
		// Without a focused view there is nothing for the keyboard to serve, so nothing happens.
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
