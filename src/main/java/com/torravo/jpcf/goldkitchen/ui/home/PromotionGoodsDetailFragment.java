/*
 * Shows one promotional product and lets the user pick a quantity and place a rush order for it.
 * Every onResume calls refresh, which fetches the product using the stored user coordinates and
 * the ids taken from the arguments. The success callback fills the views and applies the
 * promotion's count rule to the quantity buttons. It enables buying only when both prices are
 * present and the status is PanicBuying. panicBuying logs in first, then either sends the order
 * and opens order confirmation or opens the address-add screen. An out-of-service-area status
 * leads to a dialog whose address picker stores the chosen address and refreshes again.
 */
package com.torravo.jpcf.goldkitchen.ui.home;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.jpcf.goldkitchen.Consts;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.ui.AddressAddFragment;
import com.torravo.jpcf.goldkitchen.ui.AddressDialogFragment;
import com.torravo.jpcf.goldkitchen.ui.order.OrderConfirmFragment;
import com.torravo.jpcf.goldkitchen.utils.OrderUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PromotionGoodsDetailFragment extends BaseFragment {
	private View rootView;

	private String productId;
	private String franchiserId;
	private String promotionId;

	private ImageView back;
	private ImageView goods_img;
	private TextView goods_name;
	private TextView promotion_desc;
	private Button immediate_panic_buying;

	private ImageView reduction;
	private TextView number;
	private ImageView add;
	/**
	 * Current quantity. Each refresh resets it from the count rule's "default", and the reduction
	 * and add listeners change it by one within the rule's limits.
	 */
	private int goodsNum = 1;

	private TextView discount_price;
	private TextView the_original_price;

	private TextView total;
	/**
	 * Discounted unit price parsed from "priceDiscount". It stays 0 until a refresh returns both
	 * prices, and calcTotal multiplies it by goodsNum.
	 */
	private float price;
	private float total_price = 0;
	/**
	 * Stops a second address dialog from being stacked on the first; the dialog's onCancel and
	 * onDismiss clear it.
	 */
	private boolean isSelectAddressDlgShow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getArguments();
		// With no arguments the three ids stay null. Without a "promotionId" key that id becomes
		// "0".
		if (extras != null) {
			productId = extras.getString("productId");
			franchiserId = extras.getString("franchiserId");
			promotionId = extras.getString("promotionId", "0");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_promotion_goods_detail,
				container, false);
		initView();
		return rootView;
	}

	private void initView() {
		back = (ImageView) rootView.findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});

		goods_name = (TextView) rootView.findViewById(R.id.goods_name);
		promotion_desc = (TextView) rootView.findViewById(R.id.promotion_desc);
		number = (TextView) rootView.findViewById(R.id.number);
		discount_price = (TextView) rootView.findViewById(R.id.discount_price);
		the_original_price = (TextView) rootView.findViewById(R.id.the_original_price);
		total = (TextView) rootView.findViewById(R.id.total);

		goods_img = (ImageView) rootView.findViewById(R.id.goods_img);
		immediate_panic_buying = (Button) rootView
				.findViewById(R.id.immediate_panic_buying);
		
		reduction = (ImageView) rootView.findViewById(R.id.reduction);
		add = (ImageView) rootView.findViewById(R.id.add);

		the_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	}

	/**
	 * Runs from onResume and again after an address is picked, so the status and prices shown
	 * match the latest location and address.
	 */
	private void refresh() {
		RemoteHelper
				.create(context)
				.searchPromotionProduct(RuntimeContext.getUserLongitude(), RuntimeContext.getUserLatitude(), productId, franchiserId,
						promotionId, new Callback<Map<String, Object>>() {

							@Override
							public void failure(RetrofitError error) {
								// A failed fetch closes the host activity, because the screen has
								// nothing to show without the product.
								context.finish();
							}

							@SuppressWarnings("unchecked")
							@Override
							public void success(Map<String, Object> prod,
									Response response) {
								UIUtils.loadImage(context, goods_img,
										response.getUrl(), prod.get("picId"));
								// Sets both width and height to the screen width, so the product
								// image is shown as a full-width square.
								goods_img
										.getLayoutParams().width = RuntimeContext.screenWidth;
								goods_img
										.getLayoutParams().height = RuntimeContext.screenWidth;
								
								UIUtils.setText(goods_name, prod.get("productName"));
								UIUtils.setText(promotion_desc, prod.get("promotionDesc"));
								UIUtils.setText(immediate_panic_buying, OrderUtils.getPromotionStatusDesc(prod.get("promotionStatus")));
								
								// Both values are cast to String, so a non-string value in the
								// response throws ClassCastException. A blank or missing price
								// sends the screen to the else branch, which hides the prices and
								// disables buying.
								if (!StringUtils.isBlank((String)prod.get("priceDiscount")) && !StringUtils.isBlank((String)prod.get("price"))) {
									UIUtils.show(discount_price, the_original_price, total);
									immediate_panic_buying.setEnabled(true);
									reduction.setClickable(true);
									add.setClickable(true);
									
									price = ValueUtils.getFloat((String) prod.get("priceDiscount"));
									UIUtils.setPrice(discount_price, prod.get("priceDiscount"));
									UIUtils.setStrikeThruPrice(the_original_price, prod.get("price"));
									
									// Only the PanicBuying status attaches the buy listener. Any
									// other status disables the button, and NotInServiceArea also
									// asks the user to switch address.
									if (Consts.Promotion.Status.PanicBuying.equals(prod.get("promotionStatus"))) {
										immediate_panic_buying.setEnabled(true);
										immediate_panic_buying.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												panicBuying();
											}
										});
									} else {
										immediate_panic_buying.setEnabled(false);
										if (Consts.Promotion.Status.NotInServiceArea.equals(prod.get("promotionStatus"))) {
											showAskDlg();
										}
									}
									
									// A missing "promotionRule" or "count" entry becomes an empty
									// map, so the defaults apply: quantity 1, min 1 and max
									// Integer.MAX_VALUE.
									Map<String, Map<String, String>> promotionRule = (Map<String, Map<String, String>>)prod.get("promotionRule");
									if (promotionRule == null) {
										promotionRule = new HashMap<String, Map<String, String>>();
									}
									Map<String, String> countRule = promotionRule.get("count");
									if (countRule == null){
										countRule = new HashMap<String, String>();
									}
									// Must run before calcTotal, because it resets goodsNum, which
									// calcTotal reads. Each refresh therefore discards the
									// quantity the user chose.
									resetPromotionCountRule(countRule);
									calcTotal();
								} else {
									UIUtils.hide(discount_price, the_original_price, total);
									immediate_panic_buying.setEnabled(false);
									reduction.setClickable(false);
									add.setClickable(false);
								}
							}

						});
	}
	
	/**
	 * Reads the rule's limits with fallbacks and installs new step listeners that capture min and
	 * max, replacing the ones from the previous refresh. The default quantity itself is not
	 * checked against min or max.
	 */
	private void resetPromotionCountRule(Map<String, String> countRule) {
		goodsNum = ValueUtils.getInt(countRule.get("default"), 1);
		final int min = ValueUtils.getInt(countRule.get("min"), 1);
		final int max = ValueUtils.getInt(countRule.get("max"), Integer.MAX_VALUE);
		UIUtils.setText(number, goodsNum);

		reduction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goodsNum = goodsNum - 1;
				// The quantity is clamped first to min and then to 1, so it never drops below 1
				// even when the rule's min is 0. Example: min 2 and quantity 2 gives 1, which is
				// clamped back to 2.
				if (goodsNum < min) {
					goodsNum = min;
				}
				if (goodsNum < 1) {
					goodsNum = 1;
				}
				UIUtils.setText(number, goodsNum);
				calcTotal();
			}
		});
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goodsNum = goodsNum + 1;
				// Example: max 3 and quantity 3 gives 4, which is clamped back to 3. No limit
				// beyond max applies, since its fallback is Integer.MAX_VALUE.
				if (goodsNum > max) {
					goodsNum = max;
				}
				UIUtils.setText(number, goodsNum);
				calcTotal();
			}
		});
	}

	private void calcTotal() {
		// Float product of quantity and discounted price. For example, 3 × 9.9 gives about 29.7.
		total_price = goodsNum * price;
		UIUtils.setPrice(total, total_price);
	}

	private void panicBuying() {
		// The button is made unclickable first so repeated taps don't send duplicate orders. A
		// network failure makes it clickable again, and so does a refresh that offers buying
		// (setOnClickListener makes a view clickable).
		immediate_panic_buying.setClickable(false);
		// The ordering steps run inside the login success callback, so nothing is sent until login
		// succeeds.
		RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
			@Override

			public void success(Object result, String url) {
				if (RuntimeContext.isExistsUserAddress()) {
					Map<String, String> goods = new HashMap<String, String>();
					goods.put("productId", productId);
					goods.put("franchiserId", franchiserId);
					goods.put("promotionId", promotionId);
					// The order carries the current quantity as a string and the stored address
					// id, which selects the delivery address.
					goods.put("count", String.valueOf(goodsNum));
					goods.put("addressId", RuntimeContext.getUserAddressId());

					RemoteHelper.create(context).panicBuying(goods,
							new Callback<Map<String, String>>() {
								@Override
								public void failure(RetrofitError error) {
									toastMsg("抢购失败, 请重试~");
									immediate_panic_buying.setClickable(true);
								}

								@Override
								public void success(
										Map<String, String> result,
										Response response) {
									String status = result.get("status");
									// Status "1" opens order confirmation with the new orderId and
									// the picked-up-in-store delivery type. Any other status
									// leaves the button unclickable. "2" relabels it as out of
									// service area and offers to switch address, and "3" marks the
									// promotion as ended.
									if ("1".equals(status)) {
										String orderId = result.get("orderId");
										Bundle args = new Bundle();
										args.putString("orderId", orderId);
										args.putString("deliveryType", Consts.Order.DeliveryType.Picked_Up_In_Stores);
										FragmentEmptyActivity.start(context,
												OrderConfirmFragment.class,
												args);
									
									} else {
										immediate_panic_buying.setClickable(false);
										if ("2".equals(status)) {
											immediate_panic_buying.setText("不在服务区");
											showAskDlg();
										} else if ("3".equals(status)) {
											toastMsg("活动已结束~");
											immediate_panic_buying.setText("活动已结束");
										}
									}
								}
							});
				} else {
					// With no stored address no request is sent, and the user is sent to add one.
					// Coming back triggers onResume, which refreshes the screen.
					FragmentEmptyActivity.start(context, AddressAddFragment.class);
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing on each resume also picks up changes made on screens opened from here, such
		// as login or a newly added address.
		refresh();
	}
	
	private void showAskDlg() {
		// The positive button opens the address picker; only that button has a click handler
		// attached here.
		new BaseDialogFragment.Builder().title("提示")
				.msg("您的位置不在服务区内, 换一个地址试试?")
				.negativeBtnText("谢谢, 不用了").positiveBtnText("切换地址重试")
				.positiveClick(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialogSelectAddress();
					}
				}).build().show(getChildFragmentManager(), "SelectAddressDlg");
	}

	private void showDialogSelectAddress() {
		if (!isSelectAddressDlgShow) {
			isSelectAddressDlgShow = true;
			// The anonymous subclass clears the guard flag on both cancel and dismiss, so the
			// picker can be opened again afterwards.
			AddressDialogFragment adf = new AddressDialogFragment() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isSelectAddressDlgShow = false;
					super.onCancel(dialog);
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
					// The chosen address is stored before the refresh so that the new fetch runs
					// with it in place.
					RuntimeContext.setUserAddress(address);
					refresh();
				}
			});
			adf.show(fm, "adf");
		}
	}
}
