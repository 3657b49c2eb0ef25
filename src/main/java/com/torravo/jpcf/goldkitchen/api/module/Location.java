/*
 * Serializable longitude and latitude pair kept as strings. The constructor takes longitude first,
 * and the empty constructor leaves both null.
 */
package com.torravo.jpcf.goldkitchen.api.module;

import java.io.Serializable;

/**
 * 百度坐标(bd09ll)的经纬度, 字符串形式.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private String longitude;

	private String latitude;

	public Location() {}

	public Location(String longitude, String latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}
}
