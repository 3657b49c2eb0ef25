// Stand-in for the Baidu search SDK's geocode result (the stand-in never makes forward geocodes).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
