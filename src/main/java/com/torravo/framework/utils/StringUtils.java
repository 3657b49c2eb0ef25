/*
 * Static string helpers: blank checks, resolving image paths against a request URL, stack trace
 * text, MD5 hex and a URL shape check. They share only the precompiled URL pattern.
 */
package com.torravo.framework.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.MessageDigest;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern URL_PATTERN = Pattern.compile(
			"^(https?://)?([\\w-]+\\.)+[a-zA-Z]{2,}(:\\d+)?(/\\S*)?$|^(https?://)\\S+$");

	/**
	 * null, 空串或只有空白时为true.
	 */
	public static boolean isBlank(CharSequence cs) {
		if (cs == null) {
			return true;
		}
		for (int i = 0; i < cs.length(); i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence cs) {
		return !isBlank(cs);
	}

	/**
	 * 图片的实际地址: 绝对地址原样返回, 相对地址按请求地址的主机补全, 否则返回"".
	 */
	public static String getRealPath(String requestUrl, String path) {
		if (isBlank(path)) {
			return "";
		}
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		if (isBlank(requestUrl)) {
			return "";
		}
		try {
			return URI.create(requestUrl).resolve(path).toString();
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/**
	 * 异常的堆栈信息, null时为"".
	 */
	public static String getStackTrace(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * UTF-8字节的MD5, 32位小写十六进制.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes as two hex digits; -1 gives ff.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 是否网址, 带或不带http(s)://.
	 */
	public static boolean isUrl(String text) {
		return text != null && URL_PATTERN.matcher(text.trim()).matches();
	}
}
