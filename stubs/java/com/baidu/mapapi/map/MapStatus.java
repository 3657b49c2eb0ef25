// Stand-in for the Baidu map SDK's map status (centre and zoom).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {

	public final LatLng target;
	public final float zoom;
	/** False when built without zoom(float): applying it keeps the map's current zoom. */
	final boolean zoomSet;

	MapStatus(LatLng target, float zoom, boolean zoomSet) {
		this.target = target;
		this.zoom = zoom;
		this.zoomSet = zoomSet;
	}

	public static final class Builder {
		private LatLng target;
		private float zoom = 12f;
		private boolean zoomSet;

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			this.zoomSet = true;
			return this;
		}

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, zoomSet);
		}
	}
}
