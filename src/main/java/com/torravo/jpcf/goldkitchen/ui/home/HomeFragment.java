/*
 * Runs the home screen: an auto-playing banner carousel, a fixed grid of goods categories, and a
 * list of goods sections, one per catalog, loaded for the current delivery address. onResume
 * refreshes the banners, tries a login, reloads the user's addresses and then the goods; failures
 * fall back to loading goods by the default address. Pull-to-refresh reruns the banner and goods
 * loads, and the goods callbacks end the spinner. A back-to-top button fades in as the scroll
 * nears the goods list, whose top is captured when the window gains focus. Two flags stop the
 * address dialogs from being stacked.
 */
package com.torravo.jpcf.goldkitchen.ui.home;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;
import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.BaseFragmentActivity;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.MyScrollView;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshMyScrollView;
import com.torravo.framework.ui.widget.viewflow.CircleFlowIndicator;
import com.torravo.framework.ui.widget.viewflow.ViewFlow;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.api.module.SellingProduct;
import com.torravo.jpcf.goldkitchen.ui.AddressAddFragment;
import com.torravo.jpcf.goldkitchen.ui.AddressDialogFragment;
import com.torravo.jpcf.goldkitchen.ui.goods.GoodsDetailsFragment;
import com.torravo.jpcf.goldkitchen.ui.goods.GoodsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

/**
 * 首页
 *
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Pull-to-refresh wrapper; the goods load paths call onRefreshComplete on it to stop the
	 * spinner.
	 */
	private PullToRefreshMyScrollView mPullRefreshScrollView;

	/**
	 * Inner scroll view whose scrollY drives the back-to-top fade.
	 */
	private MyScrollView scrollView;
	private View back_top;

	private ViewFlow viewFlow;
	private AdvertisementAdapter advertisementAdapter;
	/**
	 * Replaced wholesale by each banner response, including an empty one.
	 */
	private List<Map<String, Object>> adBanners = new ArrayList<Map<String, Object>>();

	private TextView delivery_address;

	private View location_banner;

	private View btn_shop;

	private View rootView;

	/**
	 * Catalog names in display order, taken from the "CATA_SORT" entry of the goods response.
	 */
	private List<String> catalogs = new ArrayList<String>();
	/**
	 * Catalog name to the top offset of its section view, rewritten on each layout pass of that
	 * section; insertion order is kept.
	 */
	private Map<String, Integer> catalogTops = new LinkedHashMap<String, Integer>();

	/**
	 * Last goods response; once "CATA_SORT" is removed, every remaining key is a catalog name
	 * mapped to a list of product maps.
	 */
	private Map<String, Object> goodsCatalogMap = new HashMap<String, Object>();
	/**
	 * URL of the last goods request, handed to each section's grid adapter.
	 */
	private String requestUrl;

	private ViewGroup home_goods_list;
	private RelativeLayout home_goods_empty;
	/**
	 * Top of the goods list inside the scroll content; stays 0 until the window first gains focus,
	 * which keeps back_top hidden.
	 */
	private int home_goods_list_top;

	/**
	 * Becomes true once any catalog has at least one product; decides whether the empty panel
	 * replaces the list.
	 */
	private boolean hasGoods = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so later callbacks can look up views by id and by tag.
		rootView = inflater.inflate(R.layout.fragment_home, container, false);

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		advertisementAdapter = new AdvertisementAdapter(context);

		viewFlow = (ViewFlow) rootView.findViewById(R.id.viewflow);

		// Banner height is 124/320 of the screen width in integer math, e.g. width 1080 gives
		// 133920 / 320 = 418.
		viewFlow.setLayoutParams(new FrameLayout.LayoutParams(
				RuntimeContext.screenWidth, RuntimeContext.screenWidth * 124
						/ 320));

		viewFlow.setAdapter(advertisementAdapter);

		CircleFlowIndicator indicator = (CircleFlowIndicator) rootView
				.findViewById(R.id.viewflowindic);

		viewFlow.setFlowIndicator(indicator);

		delivery_address = (TextView) rootView
				.findViewById(R.id.delivery_address);

		location_banner = rootView.findViewById(R.id.location_banner);
		location_banner.setOnClickListener(this);

		btn_shop = rootView.findViewById(R.id.btn_shop);
		btn_shop.setOnClickListener(this);

		back_top = rootView.findViewById(R.id.back_top);
		home_goods_empty = (RelativeLayout) rootView.findViewById(R.id.home_goods_empty);
		back_top.setOnClickListener(this);

		mPullRefreshScrollView = (PullToRefreshMyScrollView) rootView
				.findViewById(R.id.pull_refresh_scrollview);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<MyScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<MyScrollView> refreshView) {
						// A refresh reloads goods through refreshGoods only, skipping the login
						// and address reload done in onResume.
						refreshBanners();
						refreshGoods();
					}
				});

		scrollView = mPullRefreshScrollView.getRefreshableView();

		// Each scroll recomputes the back-to-top fade.
		scrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
			@Override
			public void onScroll(int scrollY) {
				refreshBackTop();
			}
		});

		initGoodsCategory();

		home_goods_list = (ViewGroup) rootView
				.findViewById(R.id.home_goods_list);
		
		((BaseFragmentActivity) context)
				.addOnWindowFocusChangedCallback(new BaseFragmentActivity.OnWindowFocusChangedCallback() {
					@Override
					public void onWindowFocusChanged(boolean hasFocus) {
						if (hasFocus) {
							home_goods_list_top = home_goods_list.getTop();
						}
					}
				});

	}

	/**
	 * Fades back_top in over 30 scroll pixels starting 120 before the goods list top. With top
	 * 800: scrollY 680 gives 0, 695 gives 15 / 30 = 0.5, 710 gives 1.
	 */
	private void refreshBackTop() {
		// A top of 0 means not measured yet, so alpha is forced to 0 and the button stays hidden.
		float alpha = (float) ((home_goods_list_top == 0) ? 0
				: (scrollView.getScrollY() - home_goods_list_top + 120) / 30.0);
		
		// Clamped to 0..1 because the raw ratio grows without bound past the list top and goes
		// negative above it.
		if (alpha < 0) {
			alpha = 0;
		} else if (alpha > 1.0) {
			alpha = 1.0f;
		}
		
		back_top.setAlpha(alpha);
		// Anything at or below 0.2 is removed from layout, not just left faint. With top 800,
		// scrollY 685 stays gone, while 686 shows it (0.2 as a float is a little above the double 0.2).
		back_top.setVisibility((alpha > 0.2) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Scroll position may have changed while paused, so the button state is recomputed.
		refreshBackTop();

		refreshBanners();

		// Shows the cached address at once, before any network result arrives.
		UIUtils.setText(delivery_address, RuntimeContext.getUserReceiveAddress());
		
			// Login is tried with false here, unlike doLocation's true. On success the addresses
			// are reloaded, then the label and goods refreshed; a failure of either step loads
			// goods by the default address.
			RuntimeContext.tryLogin(context, false,
					new GkResult<Object>() {
						@Override
						public void success(Object result, String url) {
							RemoteHelper.getAddresses(context,
									new GkResult<List<Address>>() {
										@Override
										public void success(
												List<Address> result, String url) {
											UIUtils.setText(delivery_address, RuntimeContext.getUserReceiveAddress());
											refreshGoods();
										}
										@Override
										public void failure(String msg) {
											loadGoodsByDefaultAddress();
										};
									});
						}

						@Override
						public void failure(String msg) {
							loadGoodsByDefaultAddress();
						}
					});
	}

	private void refreshBanners() {
		RemoteHelper.create(context).getBanners(
				new AdapterCallback<List<Map<String, Object>>>() {

					@Override
					public void success(List<Map<String, Object>> banners,
							Response response) {
						// Stored even when empty; the carousel timer is stopped in that case.
						adBanners = banners;

						if (CollectionUtil.isNotEmpty(adBanners)) {

							advertisementAdapter.updateData(response.getUrl(),
									adBanners);

							// Side buffer is set to the banner count and the view reset to the
							// first banner before auto-play starts.
							viewFlow.setmSideBuffer(banners.size());

							viewFlow.setSelection(0);

							viewFlow.startAutoFlowTimer(); // 启动自动播放

						} else {
							viewFlow.stopAutoFlowTimer(); // 停止自动播放
						}

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location_banner:
			doLocation();
			break;
		case R.id.btn_shop:
			Bundle extras = new Bundle();
			// The shop screen opens without a title and receives the current user address as a
			// JSON string.
			extras.putBoolean("titleShow", false);
			extras.putString("address",
					new Gson().toJson(RuntimeContext.getUserAddress()));

			FragmentEmptyActivity.start(context, ShopFragment.class, extras);
			break;
		case R.id.back_top:
			backTop();
			break;
		default:
			break;
		}
	}

	private void backTop() {
		scrollView.scrollTo(0, 0);
		// Called directly after the jump so the button state follows the new position.
		refreshBackTop();
	}

	private void doLocation() {
		// Login is tried with true; afterwards the add dialog appears when no saved addresses
		// exist, otherwise the select dialog.
		RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
			@Override
			public void success(Object result, String url) {
				if (CollectionUtil.isEmpty(RuntimeContext.userAddressList)) {
					showDialogForAddAddress();
				} else {
					showDialogSelectAddress();
				}
			}
		});
	}

	private void loadGoodsByDefaultAddress() {
		// The default address is fetched unless a location exists and no user address exists. A
		// null result or a failure loads nothing and ends the pull-to-refresh spinner.
		if (!RuntimeContext.hasLocation() || !RuntimeContext.isNotExistsUserAddress()) {
			RemoteHelper.getDefaultAddresses(context, new GkResult<Address>() {
	
				@Override
				public void success(Address result, String url) {
					if (result != null) {
						delivery_address.setText(RuntimeContext.getUserReceiveAddress());
						
						refreshGoodsList();
					} else {
						mPullRefreshScrollView.onRefreshComplete();
					}
				}
	
				@Override
				public void failure(String msg) {
					mPullRefreshScrollView.onRefreshComplete();
					toastMsg("加载商品列表失败, 原因是:" + msg);
				}
			});
		} else {
			// With a location and no user address, goods are searched without fetching an address
			// first.
			refreshGoodsList();
		}
	}

	/**
	 * With a location the goods load straight away; otherwise user addresses are fetched first.
	 */
	private void refreshGoods() {
		if (RuntimeContext.hasLocation()) {
			delivery_address.setText(RuntimeContext.getUserReceiveAddress());
			refreshGoodsList();
		} else {
			loadGoodsByUserAddress();
		}
	}
	
	/**
	 * An empty address list ends the spinner, shows a no-goods message in the list and offers the
	 * add-address dialog; a failed fetch falls back to the default address.
	 */
	private void loadGoodsByUserAddress() {
		RemoteHelper.getAddresses(context, new GkResult<List<Address>>() {

			@Override
			public void success(List<Address> result, String url) {
				if (CollectionUtil.isEmpty(result)) {
					mPullRefreshScrollView.onRefreshComplete();

					home_goods_list.removeAllViews();
					home_goods_list.addView(UIUtils.getEmptyView(context, "当前位置暂无可选商品哦"));
					showDialogForAddAddress();
				} else {
					delivery_address.setText(RuntimeContext.getUserReceiveAddress());
					refreshGoodsList();
				}
			}
			
			@Override
			public void failure(String msg) {
				loadGoodsByDefaultAddress();
			}
		});
	}

	private void refreshGoodsList() {
		// Reset before each request so a true left from an earlier load cannot hide the empty
		// panel.
		hasGoods = false;
		
		RemoteHelper.searchProductInHome(context,
				new GkResult<Map<String, Object>>() {

					@Override
					public void success(Map<String, Object> result, String url) {
						// The spinner is ended before the rebuild, on success as on failure.
						mPullRefreshScrollView.onRefreshComplete();
						
						// Cleared so each response replaces the sections rather than adding to
						// them.
						home_goods_list.removeAllViews();
						goodsCatalogMap = result;
						requestUrl = url;
						
						// Called with the list first; the reversed call below runs when no catalog
						// turns out to have products.
						UIUtils.toggle(home_goods_list, home_goods_empty);

						if (CollectionUtil.isNotEmpty(goodsCatalogMap)) {

							// Removed so the remaining keys are only catalogs; its value fixes the
							// section order.
							catalogs = (List<String>) goodsCatalogMap.remove("CATA_SORT");
							
							LayoutInflater inflater = LayoutInflater
									.from(context);

							// One section is inflated per catalog; a catalog with no products
							// still gets a section, whose grid shows its empty view.
							for (final String catalog : catalogs) {
								final List<SellingProduct> dataList = new ArrayList<SellingProduct>();
								List<LinkedHashTreeMap<String, Object>> cataGoods = (List<LinkedHashTreeMap<String, Object>>) goodsCatalogMap
										.get(catalog);
								
								if (CollectionUtil.isNotEmpty(cataGoods)) {
									hasGoods = true;
									for (LinkedHashTreeMap<String, Object> entry : cataGoods) {
										dataList.add(SellingProduct.fromMap(entry));
									}
								}
								
								View content = inflater.inflate(
										R.layout.item_goods_catalog_next, null);
								// The tag lets the layout listener find this section again through
								// findViewWithTag.
								content.setTag(catalog);
								
								// The listener stays registered and records the top on every
								// layout pass. findViewWithTag returns the first match, so two
								// catalogs with the same name would share one entry.
								content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
									@Override
									public void onGlobalLayout() {
										if (rootView != null) {
											View catalogView = rootView.findViewWithTag(catalog);
											if (catalogView != null) {
												catalogTops.put(catalog, catalogView.getTop());
											}
										}
									}
								});
								
								GridViewHolder vh = new GridViewHolder(content);

								vh.goods_catalog_title.setText(catalog);
								
								vh.goods_catalog_title.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Bundle extras = new Bundle();
										extras.putString("ItemTitle", catalog);
										startActivity(GoodsFragment.class, extras);
									}
								});
								
								GoodsGridViewAdapter adapter = new GoodsGridViewAdapter(
										context);

								View emptyView = UIUtils.getEmptyView(context,
										"该分类下暂无商品哦~");
								// The white background is only applied while the fragment is
								// added.
								if (isAdded()) {
									emptyView.setBackgroundColor(context.getResources().getColor(R.color.bg_white));
								}
								UIUtils.setEmptyView(vh.goods_catalog_list,
										emptyView);
								vh.goods_catalog_list.setAdapter(adapter);
								// The adapter gets the request URL together with this section's
								// product list.
								adapter.setRequestUrl(requestUrl);
								adapter.updateViewData(dataList);

								vh.goods_catalog_list
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												// dataList is this section's own captured list, so
												// the position indexes only this catalog's products.
												SellingProduct item = dataList
														.get(position);
												if (item != null) {
													ImageView imageView = (ImageView) view
															.findViewById(R.id.goods_image);
													// The tapped image is stored in a shared
													// RuntimeContext field before the details screen
													// opens.
													RuntimeContext.goodsImageView = imageView;
													Bundle bundle = new Bundle();
													bundle.putCharSequence(
															"productId",
															item.getProductId());
													bundle.putCharSequence(
															"franchiserId",
															item.getFranchiserId());
													bundle.putCharSequence(
															"promotionId",
															item.getPromotionId());
													FragmentEmptyActivity
															.start(context,
																	GoodsDetailsFragment.class,
																	bundle);
												}
											}
										});

								home_goods_list.addView(content);
							}
						} 
						
						if (!hasGoods) {
							// The arguments are the reverse of the toggle call above, and the panel is
							// rebuilt on each pass because its views are removed first.
							UIUtils.toggle(home_goods_empty, home_goods_list);
							
							home_goods_empty.removeAllViews();
							home_goods_empty.setGravity(Gravity.CENTER);
							// The "继续浏览" button retries the load through the default address.
							View emptyView = UIUtils.getEmptyView(context, R.drawable.empty_shop, 
									"当前位置暂未开通服务, 敬请期待~", "继续浏览", 
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											loadGoodsByDefaultAddress();
										}
									});
							home_goods_empty.addView(emptyView);
						}
					}

					@Override
					public void failure(String msg) {
						// On failure only the spinner ends; sections from earlier loads were not
						// cleared and stay visible.
						mPullRefreshScrollView.onRefreshComplete();
					}
				});
	}

	/**
	 * Fills the category grid from the static list; a tap opens GoodsFragment with the category
	 * title.
	 */
	private void initGoodsCategory() {
		GridView goodsCategoryGridView = (GridView) rootView
				.findViewById(R.id.home_goods_category);

		// The "ItemImage" and "ItemTitle" keys of each map bind to the ItemImage and ItemText
		// views.
		SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),
				DummyContent.ITEMS, R.layout.item_goods_category,
				new String[] { "ItemImage", "ItemTitle" }, new int[] {
						R.id.ItemImage, R.id.ItemText });

		// transparent selector, no highlight on press
		goodsCategoryGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		goodsCategoryGridView.setAdapter(simpleAdapter);

		goodsCategoryGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position indexes ITEMS directly, the same list the adapter shows.
						Map<String, Object> item = DummyContent.ITEMS
								.get(position);
						Bundle extras = new Bundle();
						extras.putCharSequence("ItemTitle",
								(String) item.get("ItemTitle"));
						startActivity(GoodsFragment.class, extras);
					}
				});
	}

	/**
	 * Holds the views of one inflated catalog section.
	 */
	static class GridViewHolder {

		public GridView goods_catalog_list;

		public TextView goods_catalog_title;

		public View goods_catalog_flag;

		public GridViewHolder(View rootView) {
			goods_catalog_flag = rootView
					.findViewById(R.id.goods_catalog_flag);
			goods_catalog_title = (TextView) rootView
					.findViewById(R.id.goods_catalog_title);

			goods_catalog_list = (GridView) rootView
					.findViewById(R.id.goods_catalog_list);
		}
	}

	/**
	 * Category list filled once when the class loads; each entry holds a title and a drawable
	 * resource id.
	 */
	static class DummyContent {

		/**
		 * Goods categories shown on the home page.
		 */
		public static List<Map<String, Object>> ITEMS = new ArrayList<Map<String, Object>>();

		static {
			addItem(R.drawable.icon_18, "油");
			addItem(R.drawable.icon_20, "米/面");
			addItem(R.drawable.icon_22, "水");
			addItem(R.drawable.icon_24, "牛奶");
			addItem(R.drawable.icon_15, "其他");
		}

		/**
		 * Entries are appended, so the call order in the static block is the grid order.
		 */
		private static void addItem(int resId, String text) {
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("ItemTitle", text);
			map.put("ItemImage", resId);
			ITEMS.add(map);
		}
	}

	/**
	 * Set while a dialog is showing so a second call does not stack another; cleared by the
	 * buttons, back, cancel or dismiss.
	 */
	private boolean isAddAddressDlgShow = false;
	private boolean isSelectAddressDlgShow = false;

	private void showDialogForAddAddress() {
		if (!isAddAddressDlgShow) {
			isAddAddressDlgShow = true;
			BaseDialogFragment dlg = new BaseDialogFragment.Builder()
					.title("提示")
					.msg("您还没有添加收货地址, 现在要添加吗?")
					.negativeBtnText("先看看")
					.negativeClick(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							isAddAddressDlgShow = false;
							// Goods are reloaded by the default address only when the shown
							// address is blank or differs from the stored receive address.
							if (StringUtils.isBlank(delivery_address.getText())
									|| !delivery_address
											.getText()
											.equals(RuntimeContext
													.getUserReceiveAddress())) {
								loadGoodsByDefaultAddress();
							}
						}
					})
					.positiveBtnText("立即添加")
					.positiveClick(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							isAddAddressDlgShow = false;
							FragmentEmptyActivity.start(context,
									AddressAddFragment.class);
						}
					})
					.build();

			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int eventCode,
						KeyEvent event) {
					// Back, down and up, returns false, so the dialog's default handling can cancel
					// it. Every other key is consumed.
					boolean handled = false;
					// Back clears the flag, since default handling is expected to close the
					// dialog.
					if (eventCode == KeyEvent.KEYCODE_BACK) {
						isAddAddressDlgShow = false;
					} else {
						handled = true;
					}
					return handled;
				}
			});
			// Shown through the activity's support fragment manager under a fixed tag.
			dlg.show(context.getSupportFragmentManager(), "adfbdf");
		}
	}

	/**
	 * The anonymous subclass clears the flag in both onCancel and onDismiss, so any way of closing
	 * allows the dialog again.
	 */
	private void showDialogSelectAddress() {
		if (!isSelectAddressDlgShow) {
			isSelectAddressDlgShow = true;

			AddressDialogFragment adf = new AddressDialogFragment() {
				@Override
				public void onCancel(DialogInterface dialoginterface) {
					isSelectAddressDlgShow = false;
					super.onCancel(dialoginterface);
				}

				@Override
				public void onDismiss(DialogInterface dialog) {
					isSelectAddressDlgShow = false;
					super.onDismiss(dialog);
				}
			};

			adf.setListener(new AddressDialogFragment.AddressDialogListener() {
				@Override
				public void onSelectAddress(Address address) {
					// The chosen address is stored in RuntimeContext, shown in the banner, and the
					// goods are reloaded for it.
					RuntimeContext.setUserAddress(address);
					delivery_address.setText(address.getAddress());
					refreshGoodsList();
				}
			});

			adf.show(fm, "adf");
		}
	}

}
