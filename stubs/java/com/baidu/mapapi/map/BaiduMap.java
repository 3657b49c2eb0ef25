// Stand-in for the Baidu map controller. Nothing is drawn: it keeps the markers, the info window
// and the map status it is given. clickMarker/clickMap let a test tap like a user would.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private boolean myLocationEnabled;
	private InfoWindow infoWindow;
	private MapStatus mapStatus;

	BaiduMap() {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.mapClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	/** Adds a marker built from the options and returns it. */
	public Marker addOverlay(OverlayOptions options) {
		MarkerOptions o = (MarkerOptions) options;
		Marker marker = new Marker(o.position, o.icon, o.title, o.extraInfo);
		markers.add(marker);
		return marker;
	}

	/** Fields the update leaves unset (zoom) keep their current value. */
	public void setMapStatus(MapStatusUpdate update) {
		MapStatus s = update.status;
		float zoom = s.zoomSet || mapStatus == null ? s.zoom : mapStatus.zoom;
		LatLng target = s.target != null || mapStatus == null ? s.target : mapStatus.target;
		mapStatus = new MapStatus(target, zoom, true);
	}

	/** The last status set, null before any. */
	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
	}

	public void hideInfoWindow() {
		this.infoWindow = null;
	}

	/* ---------------- for tests: what a user would see and tap ---------------- */

	/** The markers added so far, in order. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** The info window shown now, or null. */
	public InfoWindow getShownInfoWindow() {
		return infoWindow;
	}

	/** Taps the marker: the app's marker listener gets it; false when there is none. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	/** Taps the map (not on a marker or a POI) at the point. */
	public void clickMap(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
