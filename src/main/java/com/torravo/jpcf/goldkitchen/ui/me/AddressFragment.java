/*
 * Lists the user's saved addresses, with pull-to-refresh and swipe-to-delete. The list starts from
 * RuntimeContext.userAddressList when that list is non-empty. Each onResume, pull or successful
 * delete reloads the addresses from the server through refresh, which swaps in the returned list
 * and redraws. The adapter reads listitem on every call, so replacing that reference and calling
 * notifyDataSetChanged is enough to show new data. removeAddress refuses the default address and
 * otherwise deletes on the server first.
 */
package com.torravo.jpcf.goldkitchen.ui.me;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshSwipeMenuListView;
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
import com.torravo.jpcf.goldkitchen.ui.AddressAddFragment;

import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class AddressFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private LayoutInflater mInflater;

    private View btn_back;
    private View btn_add;
    private PullToRefreshSwipeMenuListView mPullRefreshListView;
    private SwipeMenuListView address_list;
    /**
     * Until refresh replaces it, this can be the same object as RuntimeContext.userAddressList, so
     * removing from it also changes that shared list.
     */
    private List<Address> listitem = new ArrayList<Address>();
    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_address, parent, false);
        // Showing the cached list lets rows appear before the server replies.
        if (CollectionUtil.isNotEmpty(RuntimeContext.userAddressList)) {
            listitem = RuntimeContext.userAddressList;
        }
        initView();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBack();
                break;
            case R.id.btn_right:
                // Nothing updates the list here; onResume runs refresh when this screen comes
                // back, which picks up a newly added address.
                startActivity(AddressAddFragment.class);
                break;
        }
    }

    private void initView() {
        btn_back = rootView.findViewById(R.id.btn_back);
        btn_add = rootView.findViewById(R.id.btn_right);
        btn_back.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        mPullRefreshListView = (PullToRefreshSwipeMenuListView) rootView.findViewById(R.id.address_list);
        address_list = mPullRefreshListView.getRefreshableView();
        // The list shows this view whenever the adapter reports zero rows.
        address_list.setEmptyView(UIUtils.getEmptyView(context, R.drawable.empty_receive_addr, "您还没有收获地址哦~"));
        adapter = new BaseAdapter() {
            @Override
            public View getView(int position, View contentView, final ViewGroup parent) {
                ViewHolder vh;
                if (contentView == null) {
                    // Recycled rows reuse their ViewHolder from the tag, so every field below must
                    // be set on each bind.
                    contentView = mInflater.inflate(R.layout.item_address_on_dialog, null);
                    vh = new ViewHolder(contentView);
                    contentView.setTag(vh);
                } else {
                    vh = (ViewHolder) contentView.getTag();
                }
                // The row layout includes a selection checkbox; this screen hides it on every
                // bind, including recycled rows.
                vh.btn_checked.setVisibility(View.GONE);
                Address addr = getItem(position);
                UIUtils.setText(vh.name, addr.getReceiver());
                UIUtils.setText(vh.phone_number, addr.getMobilePhone());
                UIUtils.setText(vh.address, addr.getAddress());
                return contentView;
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0, and rows are found by their position in listitem.
                return 0;
            }

            @Override
            public Address getItem(int position) {
                return listitem.get(position);
            }

            @Override
            public int getCount() {
                return listitem.size();
            }
        };

        address_list.setAdapter(adapter);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeMenuListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
                refresh();
            }
        });
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        context);
                // set item background
                deleteItem.setBackground(R.color.global_orange);
                // set item width
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);

            }
        };
        address_list.setMenuCreator(creator);
        address_list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // position indexes listitem as it is at tap time, so this relies on the adapter
                // having been notified of the last change.
                Address address = listitem.get(position);
                removeAddress(address);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    protected void removeAddress(final Address address) {
        // "1" marks the default address. It is kept and only a toast is shown, with no server
        // call.
        if ("1".equals(address.getDefaultAddress())) {
            toastMsg("默认地址不允许删除");
        } else {
            // Only success is handled here; nothing in this method changes the list when the
            // delete fails.
            RemoteHelper.create(context).deleteAddresses(address.getAddressId(), new AdapterCallback<Response>() {
                @Override
                public void success(Response data, Response response) {
                    // Drops the row locally and redraws; refresh then reloads the server list.
                    listitem.remove(address);
                    adapter.notifyDataSetChanged();
                    refresh();
                }
            });
        }
    }

    private void refresh() {
        // Both callbacks end the pull spinner, including when refresh was started by onResume or a
        // delete rather than by a pull. On failure the current rows stay. On success the reference
        // is replaced with data, so rows disappear or appear exactly as the server returns them.
        RemoteHelper.getAddresses(context, new GkResult<List<Address>>() {
            @Override
            public void failure(String msg) {
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void success(List<Address> data, String requestUrl) {
                mPullRefreshListView.onRefreshComplete();
                listitem = data;
                adapter.notifyDataSetChanged();
            }
        });
    }

    static class ViewHolder {
        public CheckBox btn_checked;
        public TextView name, phone_number, address;

        public ViewHolder(View v) {
            btn_checked = (CheckBox) v.findViewById(R.id.btn_checked);
            name = (TextView) v.findViewById(R.id.name);
            phone_number = (TextView) v.findViewById(R.id.phone_number);
            address = (TextView) v.findViewById(R.id.address);
        }
    }

    /**
     * Example: 90dp on a screen of density 2.0 gives 180 px; the cast drops any fraction.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

}
