// Stand-in for the Baidu location SDK's client (a device, so not rebuilt). The "position" is the
// place of com.baidu.Places named by the Java system property "baidu.location"; unset or unknown
// gives no fix at all. Fixes are posted on the main looper: the first right after start(), then
// every scan span (0 or less: only once) until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.Places;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	/** The system property naming the place the device "is" at. */
	public static final String PROPERTY = "baidu.location";

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			int span = option.scanSpan;
			if (span > 0) {
				// Scheduled before delivery, so a stop() inside the listener cancels it.
				handler.postDelayed(this, span);
			} else {
				started = false;
			}
			BDLocation location = currentFix();
			if (location == null) {
				return;
			}
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option != null ? option : new LocationClientOption();
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(tick);
	}

	/** Safe at any time and more than once, also from inside the listener; drops pending fixes. */
	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
	}

	private BDLocation currentFix() {
		Places.Place place = Places.byName(System.getProperty(PROPERTY));
		if (place == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.latitude = place.latitude;
		location.longitude = place.longitude;
		if (option.isNeedAddress) {
			location.province = place.province;
			location.city = place.city;
			location.district = place.district;
			location.addrStr = place.address;
		}
		return location;
	}
}
