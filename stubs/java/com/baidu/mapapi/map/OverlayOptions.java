// Stand-in for the Baidu map SDK's overlay options (markers are the only overlay the app adds).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	OverlayOptions() {
	}
}
