// Stand-in for the Baidu map SDK initializer (no native library, no key check).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context;
	}
}
