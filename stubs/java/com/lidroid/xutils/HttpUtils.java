// Stand-in for xUtils 2's HttpUtils, download only: a GET with java.net on a background thread,
// redirects followed (also between http and https), the body written at the target path (parent
// directories created); onSuccess/onFailure posted on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	private static final int MAX_REDIRECTS = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());

	public HttpUtils() {
	}

	/**
	 * autoResume and autoRename are accepted but the stand-in always writes the whole body afresh
	 * at target.
	 */
	public HttpHandler<File> download(final String url, final String target, boolean autoResume,
			boolean autoRename, final RequestCallBack<File> callBack) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(target);
				try {
					final int status = fetch(url, file);
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<File>(file, status));
						}
					});
				} catch (final HttpException e) {
					file.delete();
					post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}, "HttpUtils-download");
		worker.setDaemon(true);
		worker.start();
		return new HttpHandler<File>();
	}

	private void post(Runnable r) {
		handler.post(r);
	}

	private static int fetch(String url, File file) throws HttpException {
		HttpURLConnection conn = null;
		try {
			URL current = new URL(url);
			for (int hops = 0; ; hops++) {
				conn = (HttpURLConnection) current.openConnection();
				conn.setInstanceFollowRedirects(false);
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				int code = conn.getResponseCode();
				if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
					if (hops >= MAX_REDIRECTS) {
						throw new HttpException(code, "too many redirects");
					}
					current = new URL(current, conn.getHeaderField("Location"));
					conn.disconnect();
					continue;
				}
				if (code < 200 || code >= 300) {
					throw new HttpException(code, code + " " + conn.getResponseMessage());
				}
				File parent = file.getAbsoluteFile().getParentFile();
				if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
					throw new HttpException(0, "cannot create " + parent);
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
				return code;
			}
		} catch (IOException | RuntimeException e) {
			throw new HttpException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
