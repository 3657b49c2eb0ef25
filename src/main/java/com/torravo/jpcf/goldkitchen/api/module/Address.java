/*
 * Holds one delivery address: receiver, phone, two free-text address parts, an id, an optional
 * Location and a default flag kept as the string "0" or "1". Callers that need text never get null
 * from getAddress, getLongitude or getLatitude, because each falls back to empty strings.
 */
package com.torravo.jpcf.goldkitchen.api.module;

import java.io.Serializable;

public class Address implements Serializable {

	private static final long serialVersionUID = -4196464885112453463L;

	private String addressId;
	
	private Location location;

	private String defaultAddress = "0"; // 是否为默认地址 0 否 1 是

	private String receiver;

	private String mobilePhone;

	private String adressPart1;

	private String adressPart2;
	
	public Address() {}
	
	/**
	 * Leaves addressId and location null and the default flag at "0"; the id is set only later,
	 * through setAddressId.
	 */
	public Address(String receiver, String mobilePhone,
			String adressPart1, String adressPart2) {
		this.receiver = receiver;
		this.mobilePhone = mobilePhone;
		this.adressPart1 = adressPart1;
		this.adressPart2 = adressPart2;
	}

	public String getAddress() {
		// Joins the two parts with no separator, and a null part counts as empty: part 1 "Area"
		// with part 2 null gives "Area".
		return (adressPart1 == null ? "" : adressPart1)
				+ ""
				+ (adressPart2 == null ? "" : adressPart2);
	}

	public String getAddressId() {
		return addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getAdressPart1() {
		return adressPart1;
	}

	public void setAdressPart1(String adressPart1) {
		this.adressPart1 = adressPart1;
	}

	public String getAdressPart2() {
		return adressPart2;
	}

	public void setAdressPart2(String adressPart2) {
		this.adressPart2 = adressPart2;
	}

	public Location getLocation() {
		return location;
	}
	
	public String getLongitude() {
		// Returns an empty string, not null, when no location is set; getLatitude does the same.
		return this.location == null ? "" : this.location.getLongitude();
	}
	
	public String getLatitude() {
		return this.location == null ? "" : this.location.getLatitude();
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getDefaultAddress() {
		return defaultAddress;
	}

	public void setDefaultAddress(String defaultAddress) {
		this.defaultAddress = defaultAddress;
	}
}
