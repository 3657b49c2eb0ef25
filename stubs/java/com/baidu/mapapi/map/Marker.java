// Stand-in for the Baidu map SDK's marker: returns exactly what its options held.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker {

	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String title;
	private final Bundle extraInfo;

	Marker(LatLng position, BitmapDescriptor icon, String title, Bundle extraInfo) {
		this.position = position;
		this.icon = icon;
		this.title = title;
		this.extraInfo = extraInfo;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
