/*
 * Dialog that lists the user's saved addresses from the shared RuntimeContext.userAddressList and
 * fetches them only when that list is empty. Tapping a row passes the address to the listener,
 * makes it the default on the server if it was not, and closes the dialog. Swiping a row offers
 * delete, and a link opens the add-address screen. Server callbacks edit the shared list in place
 * and then refresh the adapter.
 */
package com.torravo.jpcf.goldkitchen.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenu;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuCreator;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuItem;
import com.torravo.framework.ui.widget.swipemenu.SwipeMenuListView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;

import java.util.List;

import retrofit.client.Response;

public class AddressDialogFragment extends BaseDialogFragment {

	private SwipeMenuListView address_list;
	private TextView add_address;
	private BaseAdapter adapter;

	/**
	 * Optional; when it is null, a tap still sets the default and closes the dialog.
	 */
	private AddressDialogListener listener;

	public interface AddressDialogListener {
		public void onSelectAddress(Address address);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// contentView is set before initContentView, which finds its child views in it, and dialog
		// is set before too, because the click listeners dismiss it.
		contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_address, null);
		dialog = super.onCreateDialog(savedInstanceState);

		initContentView();
		// A non-empty cached list is shown as it is, without asking the server again.
		if (CollectionUtil.isEmpty(RuntimeContext.userAddressList)) {
			refresh();
		}

		dialog.setContentView(contentView);
		dialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Makes the dialog 90% of the screen width: a 1080 px screen gives 972 px.
		lp.width = (int) (metric.widthPixels * 0.9);

		// With TOP gravity, this places the dialog 80 px below the top edge.
		lp.y = 80;
		lp.alpha = 1.0f;

		dialogWindow.setAttributes(lp);

		return dialog;
	}

	private void initContentView() {
		// 添加新地址
		add_address = (TextView) contentView.findViewById(R.id.add_address);
		add_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the add screen in its own activity and closes this dialog.
				FragmentEmptyActivity.start(context, AddressAddFragment.class);
				dialog.dismiss();
			}
		});

		// 地址
		address_list = (SwipeMenuListView) contentView
				.findViewById(R.id.address_list);

		// Reads rows straight from RuntimeContext.userAddressList, so an edit to that list shows
		// only after notifyDataSetChanged.
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				ViewHolder vh;
				// Reuses the row view and its ViewHolder when the list view hands one back.
				if (view == null) {
					view = LayoutInflater.from(context).inflate(
							R.layout.item_address_on_dialog, null);
					vh = new ViewHolder(view);
					view.setTag(vh);
				} else {
					vh = (ViewHolder) view.getTag();
				}

				Address address = getItem(position);
				UIUtils.setText(vh.name, address.getReceiver());
				UIUtils.setText(vh.phone_number, address.getMobilePhone());
				UIUtils.setText(vh.address, address.getAddress());

				// Only the default row's checkbox is checked and clickable.
				boolean defaultAddress = "1".equals(address.getDefaultAddress());
				vh.btn_checked.setClickable(defaultAddress);
				vh.btn_checked.setChecked(defaultAddress);

				return view;
			}

			@Override
			public long getItemId(int position) {
				// Every row has id 0; rows are looked up by position instead.
				return 0;
			}

			@Override
			public Address getItem(int position) {
				return RuntimeContext.userAddressList.get(position);
			}

			@Override
			public int getCount() {
				return RuntimeContext.userAddressList.size();
			}
		};

		address_list.setAdapter(adapter);
		
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(context);
				// set item background
				deleteItem.setBackground(R.color.global_orange);
				// set item width
				deleteItem.setWidth(dp2px(90));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(18);
				deleteItem.setTitleColor(Color.WHITE);
				menu.addMenuItem(deleteItem);
			}
		};
		address_list.setMenuCreator(creator);
		address_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// position indexes the shared list, which matches the adapter rows; the menu index
				// is unused because the menu has one item.
				Address address = RuntimeContext.userAddressList.get(position);
				removeAddress(address);
			}
		});
		

		address_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Address address = RuntimeContext.userAddressList.get(position);
				if (listener != null) {
					listener.onSelectAddress(address);
				}
				// The default change runs on the server after the dialog closes, and its callback
				// then rewrites the flags in the shared list.
				if (!"1".equals(address.getDefaultAddress())) {
					setDefaultAddress(address);
				}
				dialog.dismiss();
			}
		});
	}

	private void refresh() {
		/* 列出地址 */
		RemoteHelper.getAddresses(context, new GkResult<List<Address>>() {
			@Override
			public void success(List<Address> result, String apiUrl) {
				// Replaces the shared list with the server's list, so every reader sees the new
				// one.
				RuntimeContext.userAddressList = result;
				adapter.notifyDataSetChanged();
			};
		});
	}

	protected void removeAddress(final Address address) {
		// The default address is refused locally and no request is sent.
		if ("1".equals(address.getDefaultAddress())) {
			UIUtils.toastMsg(context, "默认地址不允许删除");
			return;
		}

		RemoteHelper.create(context).deleteAddresses(address.getAddressId(), new AdapterCallback<Response>() {
			@Override
			public void success(Response result, Response response) {
				// If the deleted address was the current one, the current address is cleared
				// before the address is removed from the list.
				if (RuntimeContext.isCurrentUserAddress(address.getAddressId())) {
					RuntimeContext.setUserAddress(null);
				}
				// remove uses equals, which Address does not override, so this matches the very
				// object taken from the list.
				RuntimeContext.userAddressList.remove(address);
				adapter.notifyDataSetChanged();
			}
		});
	}

	protected void setDefaultAddress(final Address address) {
		RemoteHelper.create(context).setDefaultAddresses(address.getAddressId(), new AdapterCallback<Response>() {
			@Override
			public void success(Response result, Response response) {
				// Marks the chosen id "1" and every other "0", so only the chosen row stays
				// default: ids a, b, c with b chosen give 0, 1, 0.
				if (CollectionUtil.isNotEmpty(RuntimeContext.userAddressList)) {
					for (Address addr : RuntimeContext.userAddressList) {
						if (addr.getAddressId().equals(address.getAddressId())) {
							addr.setDefaultAddress("1");
						} else {
							addr.setDefaultAddress("0");
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private int dp2px(int dp) {
		// Converts dp to pixels with the screen density: 90 dp at density 2.0 gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public void setListener(AddressDialogListener listener) {
		this.listener = listener;
	}

	static class ViewHolder {
		public CheckBox btn_checked;
		public TextView name;
		public TextView phone_number;
		public TextView address;

		public ViewHolder(View view) {
			this.btn_checked = (CheckBox) view.findViewById(R.id.btn_checked);
			this.name = (TextView) view.findViewById(R.id.name);
			this.phone_number = (TextView) view
					.findViewById(R.id.phone_number);
			this.address = (TextView) view.findViewById(R.id.address);
		}
	}
}
