// Stand-in for the Baidu location SDK's listener (the older one-method shape).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
