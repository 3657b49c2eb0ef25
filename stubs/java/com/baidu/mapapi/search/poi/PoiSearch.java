// Stand-in for the Baidu search SDK's POI search, answering from com.baidu.Places: the place's city
// starts with the option's city ("杭州" matches "杭州市") and its name or address contains the
// keyword; 10 a page, pageNum from 0; no match or a page past the last gives RESULT_NOT_FOUND.
// Results are posted on the main looper, unless destroy() came first.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.Places;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	static final int PAGE_SIZE = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		final PoiResult result = new PoiResult();
		List<PoiInfo> page = new ArrayList<PoiInfo>();
		if (option != null && !isBlank(option.city) && !isBlank(option.keyword) && option.pageNum >= 0) {
			String city = option.city.trim();
			String keyword = option.keyword.trim();
			int index = 0;
			for (Places.Place p : Places.all()) {
				if (!p.city.startsWith(city)) {
					continue;
				}
				if (!p.name.contains(keyword) && !p.address.contains(keyword)) {
					continue;
				}
				if (index / PAGE_SIZE == option.pageNum) {
					PoiInfo info = new PoiInfo();
					info.name = p.name;
					info.address = p.address;
					info.city = p.city;
					info.location = new LatLng(p.latitude, p.longitude);
					page.add(info);
				}
				index++;
			}
		}
		if (page.isEmpty()) {
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		} else {
			result.pois = page;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	/** Ends the search: results still posted are no longer delivered. */
	public void destroy() {
		listener = null;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
