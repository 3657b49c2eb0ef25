/*
 * Lists the products of one category in a pull-to-refresh grid, loaded in pages by offset. The
 * category comes from the "ItemTitle" argument with slashes removed, and the unmodified title is
 * shown in the header. onResume and pull-down call refresh, which asks from offset 0 and replaces
 * the list. Pull-up calls loadMore, which asks from startPos and appends to the list. Tapping an
 * item opens the detail page with that product's ids, and publishes the tapped ImageView in
 * RuntimeContext.goodsImageView so the detail page can reuse its picture.
 */
package com.torravo.jpcf.goldkitchen.ui.goods;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.ui.widget.pull.PullToRefreshBase;
import com.torravo.framework.ui.widget.pull.PullToRefreshGridView;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.SellingProduct;
import com.torravo.jpcf.goldkitchen.ui.home.GoodsGridViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表页
 *
 */
public class GoodsFragment extends BaseFragment {
    private PullToRefreshGridView pullGridView;
    private View btn_back, rootView;
    private String itemTitle;
    private String category;//请求字段
    private TextView title;
    private GoodsGridViewAdapter goodsGridViewAdapter;
    private List<SellingProduct> goodsList = new ArrayList<>();
    /**
     * Offset of the next page to request; refresh and loadMore keep it equal to the number of
     * items loaded so far.
     */
    private int startPos = 0;
    /**
     * Page size sent with every search request.
     */
    private int limit = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("ItemTitle")) {
            itemTitle = args.getString("ItemTitle");
            // A title such as "A/B" becomes the category "AB"; without an "ItemTitle" argument,
            // both the title and the category stay null.
            category = itemTitle.replace("/", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_goods, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        title = (TextView) rootView.findViewById(R.id.title);
        UIUtils.setText(title, itemTitle);
        btn_back = rootView.findViewById(R.id.back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        pullGridView = (PullToRefreshGridView) rootView.findViewById(R.id.goods_list);
        pullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                loadMore();
            }
        });

        goodsGridViewAdapter = new GoodsGridViewAdapter(context);
        // Shown in place of the grid whenever the adapter has no items.
        pullGridView.getRefreshableView().setEmptyView(UIUtils.getEmptyView(context, R.drawable.empty_product, "当前分类下没有商品哦~"));
        pullGridView.setAdapter(goodsGridViewAdapter);
        pullGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes goodsList, which holds the same list most recently
                // given to the adapter.
                SellingProduct goods = goodsList.get(position);
                if (goods == null) return;
                ImageView image = (ImageView) view.findViewById(R.id.goods_image);
                // Stored in a shared static field so the detail page can show this image's
                // drawable immediately instead of downloading it again.
                RuntimeContext.goodsImageView = image;
                Bundle bundle = new Bundle();
                bundle.putCharSequence("productId", goods.getProductId());
                bundle.putCharSequence("franchiserId", goods.getFranchiserId());
                bundle.putCharSequence("promotionId", goods.getPromotionId());
                FragmentEmptyActivity.start(context, GoodsDetailsFragment.class, bundle);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        RemoteHelper.searchProduct(context, 0, limit, category, new GkResult<List<SellingProduct>>() {
            @Override
            public void success(List<SellingProduct> result, String url) {
                pullGridView.onRefreshComplete();
                // The offset is reset only on success: after a 10-item result it becomes 10, so the
                // next loadMore asks from 10. A failed refresh leaves the list and its offset.
                startPos = result.size();
                // The result list itself becomes goodsList, so later loadMore calls append into
                // it.
                goodsList = result;
                goodsGridViewAdapter.setRequestUrl(url);
                goodsGridViewAdapter.updateViewData(goodsList);
            }

            @Override
            public void failure(String msg) {
                pullGridView.onRefreshComplete();
                toastMsg("获取商品信息失败");
            }
        });
    }

    private void loadMore() {
        RemoteHelper.searchProduct(context, startPos, limit, category, new GkResult<List<SellingProduct>>() {
            @Override
            public void success(List<SellingProduct> result, String url) {
                pullGridView.onRefreshComplete();
                // A page with no items leaves the grid and the offset unchanged.
                goodsList.addAll(result);
                goodsGridViewAdapter.setRequestUrl(url);
                goodsGridViewAdapter.updateViewData(goodsList);
                // With 10 items loaded and 10 more returned, the offset goes from 10 to 20, so the
                // next pull-up asks from 20.
                startPos += result.size();
            }

            @Override
            public void failure(String msg) {
                // A failed page only stops the pull indicator; startPos keeps its value, so the
                // next pull-up asks for the same page again.
                pullGridView.onRefreshComplete();
            }
        });
    }

}
