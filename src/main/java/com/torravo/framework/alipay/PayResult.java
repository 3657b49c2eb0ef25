/*
 * Parses the SDK reply into a status, a memo and an ordered map of the result's key/value pairs.
 * All three start empty, so a null reply leaves an empty status, an empty memo and no info, and
 * both status checks return false.
 */
package com.torravo.framework.alipay;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 解析支付SDK返回的结果: resultStatus={...};memo={...};result={...}.
 * result的内容为key="value"&key="value".
 */
public class PayResult {

	private String resultStatus = "";
	private String memo = "";
	private final Map<String, String> info = new LinkedHashMap<String, String>();

	public PayResult(String raw) {
		if (raw == null) {
			return;
		}
		for (String part : raw.split(";")) {
			// resultStatus must be tested before result, since a resultStatus part also starts
			// with result.
			if (part.startsWith("resultStatus")) {
				resultStatus = valueOf(part, "resultStatus");
			} else if (part.startsWith("memo")) {
				memo = valueOf(part, "memo");
			} else if (part.startsWith("result")) {
				parseInfo(valueOf(part, "result"));
			}
		}
	}

	private static String valueOf(String part, String key) {
		// Example: memo={ok} leaves ={ok} after the key, then {ok} without the '=', then ok
		// without the braces.
		String value = part.substring(key.length()).trim();
		if (value.startsWith("=")) {
			value = value.substring(1);
		}
		if (value.startsWith("{") && value.endsWith("}")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	private void parseInfo(String result) {
		for (String pair : result.split("&")) {
			int eq = pair.indexOf('=');
			// eq <= 0 drops pairs with no '=' or with an empty key; a later duplicate key
			// overwrites the earlier one.
			if (eq <= 0) {
				continue;
			}
			String value = pair.substring(eq + 1);
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			info.put(pair.substring(0, eq), value);
		}
	}

	/**
	 * 9000: 支付成功.
	 */
	public boolean isPaySuccess() {
		return "9000".equals(resultStatus);
	}

	/**
	 * 8000: 支付结果确认中.
	 */
	public boolean isPayToBeConfirmed() {
		return "8000".equals(resultStatus);
	}

	public Map<String, String> getInfo() {
		return info;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}
}
