/*
 * Shows one cloud-supplied product, lets the user pick a quantity and places a panic-buy order for
 * it. onCreate reads the product, franchiser and promotion ids from the arguments, and each
 * onResume calls refresh, which fetches the product, fills the views and rebuilds the quantity
 * rules. Tapping the buy button runs panicBuying: it logs in, requires a saved address, then
 * submits the order and branches on the returned status. An out-of-area result can open an address
 * picker, and choosing an address there stores it and calls refresh again.
 */
package com.torravo.jpcf.goldkitchen.ui.cloud;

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

public class CloudGoodsDetailFragment extends BaseFragment {

	private View rootView;
	
	private ImageView back;
	private TextView goods_name;
	private TextView product_desc;
	private TextView buy_desc;
	private ImageView goods_img;
	private TextView discount_price;
	private TextView the_original_price;
	private ImageView reduction;
	private TextView number;
	private ImageView add;
	
	private TextView total;
	private Button btn_go_pay;
	
	/**
	 * Ids from the fragment arguments; panicBuying sends all three with the order.
	 */
	private String productId;
	private String franchiserId;
	private String promotionId;

	/**
	 * goodsNum is the chosen quantity, price the discounted unit price, and total_price their
	 * product as last computed by calcTotal.
	 */
	private int goodsNum = 1;
	private float total_price = 0.0f;
	private float price;
	/**
	 * Set while the address picker is open so showDialogSelectAddress cannot stack a second one.
	 */
	private boolean isSelectAddressDlgShow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			productId = bundle.getString("productId");
			franchiserId = bundle.getString("franchiserId");
			// A missing promotionId becomes "0"; productId and franchiserId stay null when absent.
			promotionId = bundle.getString("promotionId", "0");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_cloud_goods_detail, container, false);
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
		product_desc = (TextView) rootView.findViewById(R.id.product_desc);
		buy_desc = (TextView) rootView.findViewById(R.id.buy_desc);
		number = (TextView) rootView.findViewById(R.id.number);
		discount_price = (TextView) rootView.findViewById(R.id.discount_price);
		the_original_price = (TextView) rootView.findViewById(R.id.the_original_price);
		goods_img = (ImageView) rootView.findViewById(R.id.goods_img);
		total = (TextView) rootView.findViewById(R.id.total);
		btn_go_pay = (Button) rootView.findViewById(R.id.btn_go_pay);
		reduction  = (ImageView) rootView.findViewById(R.id.reduction);
		add  = (ImageView) rootView.findViewById(R.id.add);
		the_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
	}
	

	/**
	 * Runs on every onResume and after an address is picked. Each run rebinds all views and the
	 * buy button, and resets the quantity to the server default.
	 */
	private void refresh() {
		RemoteHelper.create(context).getCloudProduct(productId, franchiserId, promotionId, new Callback<Map<String, Object>>() {
			@Override
			public void success(Map<String, Object> prod, Response response) {
				// The image is loaded against the URL of this response, and the view is then sized
				// to a square one screen width wide.
				UIUtils.loadImage(context, goods_img, response.getUrl(), prod.get("picId"));
				goods_img.getLayoutParams().width = RuntimeContext.screenWidth;
				goods_img.getLayoutParams().height = RuntimeContext.screenWidth;
				UIUtils.setText(goods_name, prod.get("productName"));
				UIUtils.setText(product_desc, prod.get("productDesc"));
				UIUtils.setText(buy_desc, prod.get("buyDesc"));
				UIUtils.setText(btn_go_pay, OrderUtils.getBuyStatusDesc(prod.get("buyStatus")));
				String priceDiscount = (String)prod.get("priceDiscount");
				// Without both a discount price and an original price, nothing can be bought. The
				// button is disabled, the prices and total are hidden and the quantity buttons
				// stop taking clicks, and the method returns before price or the count rules are
				// set.
				if(StringUtils.isBlank(priceDiscount) || StringUtils.isBlank((String)prod.get("price"))){
					btn_go_pay.setEnabled(false);
					UIUtils.hide(discount_price, the_original_price, total);
					reduction.setClickable(false);
					add.setClickable(false);
					return;
				}
				UIUtils.show(discount_price, the_original_price, total);
				reduction.setClickable(true);
				add.setClickable(true);
				price = ValueUtils.getFloat(priceDiscount);
				UIUtils.setPrice(discount_price, priceDiscount);
				UIUtils.setStrikeThruPrice(the_original_price, prod.get("price"));
				// The button is enabled, with panicBuying as its click action, only while the buy
				// status equals the PanicBuying constant; any other status disables it.
				if (Consts.CloudDirectSupply.Status.PanicBuying.equals(prod.get("buyStatus"))) {
					btn_go_pay.setEnabled(true);
					btn_go_pay.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							panicBuying();
						}
					});
				} else {
					btn_go_pay.setEnabled(false);
				}

				// A missing buyRule or "count" entry becomes an empty map, so resetBuyCountRule
				// falls back to its defaults of 1, 1 and Integer.MAX_VALUE.
				Map<String, Map<String, String>> buyRule = (Map<String, Map<String, String>>) prod.get("buyRule");
				if (buyRule == null) {
					buyRule = new HashMap<String, Map<String, String>>();
				}
				Map<String, String> countRule = buyRule.get("count");
				if (countRule == null) {
					countRule = new HashMap<String, String>();
				}
				resetBuyCountRule(countRule);
				// resetBuyCountRule has just replaced goodsNum, so the total must be recomputed
				// here.
				calcTotal();
			}

			@Override
			public void failure(RetrofitError error) {
				// Any fetch failure closes the host activity.
				context.finish();
			}
		});
	}

	/**
	 * Sets goodsNum to the rule's default and binds the minus and plus buttons to clamp it. For
	 * default 3, min 2 and max 4: minus gives 2, then 1, which clamps back to 2; plus from 4 gives
	 * 5, which clamps to 4.
	 */
	private void resetBuyCountRule(Map<String, String> countRule) {
		goodsNum = ValueUtils.getInt(countRule.get("default"), 1);
		final int min = ValueUtils.getInt(countRule.get("min"), 1);
		final int max = ValueUtils.getInt(countRule.get("max"), Integer.MAX_VALUE);
		UIUtils.setText(number, goodsNum);

		reduction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goodsNum--;
				if (goodsNum < min)
					goodsNum = min;
				// Whatever min says, the quantity never drops below 1.
				if (goodsNum < 1)
					goodsNum = 1;
				UIUtils.setText(number, goodsNum);
				calcTotal();
			}
		});
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goodsNum++;
				if (goodsNum > max)
					goodsNum = max;
				UIUtils.setText(number, goodsNum);
				calcTotal();
			}
		});
	}
	
	/**
	 * For example, goodsNum 3 at price 12.5 gives a total of 37.5.
	 */
	private void calcTotal() {
		total_price = goodsNum * price;
		UIUtils.setPrice(total, total_price);
	}

	// 参与抢购
	private void panicBuying() {
		// The button stops taking taps while the request runs. Only a network failure makes it
		// clickable again.
		btn_go_pay.setClickable(false);
		RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
			@Override
			public void success(Object data, String url) {
				// Without a saved address, the add-address screen opens instead and no order is
				// sent.
				if (RuntimeContext.isExistsUserAddress()) {
					Map<String, String> goods = new HashMap<String, String>();
					goods.put("productId", productId);
					goods.put("franchiserId", franchiserId);
					goods.put("promotionId", promotionId);
					goods.put("count", String.valueOf(goodsNum));
					// The order uses whichever address RuntimeContext currently holds, which the
					// picker in showDialogSelectAddress can replace.
					goods.put("addressId", RuntimeContext.getUserAddressId());
					RemoteHelper.create(context).cloudBuying(goods, new Callback<Map<String, String>>() {
						@Override
						public void success(Map<String, String> result, Response response) {
							String status = result.get("status");
							// Status "1" opens order confirmation with the new orderId, "2" offers
							// an address change, and "3" reports that the event has ended.
							if ("1".equals(status)) {
								String orderId = result.get("orderId");
								Bundle bundle = new Bundle();
								bundle.putString("orderId", orderId);
								bundle.putString("deliveryType", Consts.Order.DeliveryType.Cloud_Direct_Supply);
								FragmentEmptyActivity.start(context, OrderConfirmFragment.class, bundle);
							} else {
								btn_go_pay.setClickable(false);
								if ("2".equals(status)) {
									btn_go_pay.setText("不在服务区");
									new BaseDialogFragment.Builder().title("提示").msg("您的位置不在服务区内, 换一个地址试试?").negativeBtnText("谢谢,不用了")
											.positiveBtnText("切换地址重试").positiveClick(new OnClickListener() {
												@Override
												public void onClick(View v) {
													// Retrying means choosing another address. The
													// picker's callback calls refresh, and the user taps
													// buy again.
													showDialogSelectAddress();
												}
											}).build().show(getChildFragmentManager(), "SelectAddressDlg");
								} else if ("3".equals(status)) {
									toastMsg("活动已结束~");
									btn_go_pay.setText("活动已结束");
								}
							}
						}

						@Override
						public void failure(RetrofitError error) {
							toastMsg("抢购失败, 请重试~");
							btn_go_pay.setClickable(true);
						}
					});
				} else {
					FragmentEmptyActivity.start(context, AddressAddFragment.class);
				}
			}
		});
	}

	/**
	 * The flag is cleared on both cancel and dismiss, so the picker can be opened again after it
	 * closes either way.
	 */
	private void showDialogSelectAddress() {
		if (!isSelectAddressDlgShow) {
			isSelectAddressDlgShow = true;
			AddressDialogFragment adf = new AddressDialogFragment() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					isSelectAddressDlgShow = false;
					super.onCancel(dialogInterface);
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
					// The picked address becomes the user's current address before the product is
					// reloaded.
					RuntimeContext.setUserAddress(address);
					refresh();
				}
			});
			adf.show(fm, "adf");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}
}
