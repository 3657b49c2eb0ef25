// Stand-in for the Baidu map SDK's map POI (the stand-in map has no POIs to tap).
package com.baidu.mapapi.map;

public class MapPoi {

	MapPoi() {
	}
}
