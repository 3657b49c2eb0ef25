/*
 * Opens the dialer with "tel:" plus the given number. From a non-Activity context it adds
 * FLAG_ACTIVITY_NEW_TASK, which startActivity needs outside an Activity.
 */
package com.torravo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DeviceUtil {

	/**
	 * 打开拨号界面, 号码已填好.
	 */
	public static void callPhone(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
