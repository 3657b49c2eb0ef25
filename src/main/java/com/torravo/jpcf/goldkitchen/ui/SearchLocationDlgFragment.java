/*
 * Shows a full-screen dialog where the user types a place name and picks from point-of-interest
 * matches found by Baidu's PoiSearch within the current city. Text changes with at least two
 * characters start a search at page 0, a pull-to-refresh asks for the next page, and
 * onGetPoiResult either replaces or extends the shared searchResult list that backs the adapter.
 * The city starts as a fixed name, can be replaced through setCity or a location report, and each
 * search reads it at request time. Picking a row builds one address string and passes it with the
 * coordinates to onSelectedSearchResult, which subclasses override.
 */
package com.torravo.jpcf.goldkitchen.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshListView;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;

import java.util.ArrayList;
import java.util.List;

public class SearchLocationDlgFragment extends BaseDialogFragment implements BDLocationListener, OnGetPoiSearchResultListener {

	protected LocationClient mLocClient;

	protected PoiSearch mPoiSearch = null;

	private PullToRefreshListView pullToRefreshView;
	private ListView search_result;
	private EditText search_text;
	private SearchResultAdapter adapter;
	private View btn_back;

	private String city = "杭州";
	/**
	 * Zero marks a fresh search; onGetPoiResult uses it to decide between replacing and appending
	 * results.
	 */
	private int pageNum = 0;
	/**
	 * Filled only by onGetPoiResult and cleared on short input or a new first page; the adapter
	 * reads it directly.
	 */
	private List<PoiInfo> searchResult = new ArrayList<PoiInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);

		// Runs after the search object exists and before the blank-city check, so an override can
		// affect whether location lookup starts.
		initCity();
		
		// The location client is created and started only when city is blank at this point, so
		// mLocClient stays null otherwise.
		if (StringUtils.isBlank(city)) {
			mLocClient = new LocationClient(context);
			mLocClient.registerLocationListener(this);
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			// Asks for a location report every 1000 ms while the client runs, and each report
			// reruns the current search.
			option.setScanSpan(1000);
			option.setIsNeedAddress(true);
			mLocClient.setLocOption(option);
			mLocClient.start();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// contentView must exist before initView and the back button lookup, which both search
		// inside it.
		contentView = LayoutInflater.from(context).inflate(R.layout.bmap_search_address, null);
		
		initView();
		btn_back = (ImageView) contentView.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(false);
		
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		DisplayMetrics metric = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Sizes the window to the screen dimensions held in RuntimeContext, making the dialog fill
		// the screen.
		lp.width = RuntimeContext.screenWidth;
		lp.height = RuntimeContext.screenHeight;
		dialogWindow.setAttributes(lp);
		dialogWindow.setWindowAnimations(R.style.AnimationWindow);

		return dialog;
	}

	@Override
	public void onDestroy() {
		// Stopped before super.onDestroy so no location reports or search results arrive after teardown.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		mPoiSearch.destroy();

		super.onDestroy();
	}

	protected void initView() {
		search_text = (EditText) contentView.findViewById(R.id.search_text);
		search_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Two or more characters start a new search from page 0; shorter text empties the
				// list without searching.
				if (s.length() >= 2) {
					pageNum = 0;
					mPoiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(s.toString()).pageNum(pageNum));
				} else {
					searchResult.clear();
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});
		
		pullToRefreshView = (PullToRefreshListView) contentView.findViewById(R.id.search_result);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling requests the following page for the same text and city; the reply is
				// appended because pageNum is no longer 0.
				pageNum++;
				mPoiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(search_text.getText().toString()).pageNum(pageNum));
			}
		});
		search_result = pullToRefreshView.getRefreshableView();
		adapter = new SearchResultAdapter();
		search_result.setAdapter(adapter);
		search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PoiInfo item = (PoiInfo) parent.getAdapter().getItem(position);
				String result = item.address;
				// The city is prefixed only when the address does not already contain it, then the
				// name is appended: city "C", address "A" and name "N" give "CAN".
				if (result.indexOf(item.city) == -1) {
					result = item.city + result;
				}
				result += item.name;

				// Coordinates are passed as decimal strings of the result's location, longitude
				// first.
				onSelectedSearchResult(result, String.valueOf(item.location.longitude), String.valueOf(item.location.latitude));
				dialog.dismiss();
			}
		});
	}

	/**
	 * Empty hook called before the dialog closes on a row tap; override it to receive the chosen
	 * place.
	 */
	public void onSelectedSearchResult(String address, String longitude, String latitude){

	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			// The reported city replaces the current one, and a search already typed is rerun for
			// it from page 0.
			city = location.getCity();
			
			if (search_text.length() >= 2) {
				pageNum = 0;
				mPoiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(search_text.getText().toString()).pageNum(pageNum));
			} else {
				searchResult.clear();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
		// Only failures are reported; a successful detail result is not used here.
		if (result.error != SearchResult.ERRORNO.NO_ERROR) {
			UIUtils.toastMsg(context, "抱歉，未找到结果");
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// Ends the pull animation before checking the result, so it stops even when nothing was
		// found.
		pullToRefreshView.onRefreshComplete();
		if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			UIUtils.toastMsg(context, "未找到结果");
		} else if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Page 0 replaces the list; later pages add to it, so results accumulate across pulls.
			if (pageNum == 0) {
				searchResult.clear();
			}
			searchResult.addAll(result.getAllPoi());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Empty hook for subclasses, called once from onCreate.
	 */
	public void initCity() {
	}
	
	public void setCity(String city) {
		// Blank values are ignored, so the current city is kept.
		if (StringUtils.isNotBlank(city)) {
			this.city = city;
		}
	}



	class SearchResultAdapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			if (convertView == null) {
				// Rows use the platform two-line item layout; the holder saved in the tag avoids
				// repeated findViewById calls when a row is reused.
				convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			PoiInfo item = getItem(position);
			
			holder.text1.setText(item.name);
			// The second line joins city and address with a single space.
			holder.text2.setText(item.city + " " + item.address);
			
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public PoiInfo getItem(int position) {
			return searchResult.get(position);
		}

		@Override
		public int getCount() {
			return searchResult.size();
		}
	}

	/**
	 * Holds the two text views of android.R.layout.simple_list_item_2, found once per inflated
	 * row.
	 */
	static class ViewHolder {
		TextView text1;
		TextView text2;
		
		public ViewHolder(View view) {
			text1 = (TextView) view.findViewById(android.R.id.text1);
			text2 = (TextView) view.findViewById(android.R.id.text2);
		}
	}
}
