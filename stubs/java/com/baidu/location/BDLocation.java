// Stand-in for the Baidu location SDK's fix. The address fields are null unless the client's
// option asked for them (setIsNeedAddress(true)).
package com.baidu.location;

public class BDLocation {

	double latitude;
	double longitude;
	String province;
	String city;
	String district;
	String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
