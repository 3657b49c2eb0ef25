/*
 * One store or cloud warehouse, all fields strings with getters only. There are no setters or
 * constructor arguments, so the fields get values only by reflection, as a JSON mapper sets them;
 * otherwise every getter returns null.
 */
package com.torravo.jpcf.goldkitchen.api.module;

/**
 * 门店或云仓. entity "1"为实体门店, 其他为云仓; distance单位为米.
 */
public class Endpoint {

	private String name;
	private String entity;
	private String endpointCode;
	private String address;
	private String distance;
	private String latitude;
	private String longitude;
	private String telNo;

	public String getName() {
		return name;
	}

	public String getEntity() {
		return entity;
	}

	public String getEndpointCode() {
		return endpointCode;
	}

	public String getAddress() {
		return address;
	}

	public String getDistance() {
		return distance;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getTelNo() {
		return telNo;
	}
}
