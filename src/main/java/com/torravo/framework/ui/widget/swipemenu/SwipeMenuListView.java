package com.torravo.framework.ui.widget.swipemenu;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * 每行可向左滑出菜单的 ListView: 行由 SwipeMenuCreator 建好菜单, 左滑打开, 点菜单项回调
 * OnMenuItemClickListener(position 为数据位置, 不含 header), 点行仍走 OnItemClickListener。
 */
public class SwipeMenuListView extends ListView {

    public static interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private int mTouchSlop;
    private float mDownX, mDownY;
    private int mStartScrollX;
    private boolean mSwiping;
    private boolean mSuperCancelled;
    private SwipeRow mTouchRow;
    private SwipeRow mOpenRow;

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean swiping = trackSwipe(ev);
        return super.onInterceptTouchEvent(ev) || swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (trackSwipe(ev)) {
            if (!mSuperCancelled) {
                // 侧滑接管了这次手势, 列表自身不再当作点击或滚动
                mSuperCancelled = true;
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 跟踪一行上的水平滑动, 返回 true 表示这次手势是侧滑
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mSuperCancelled = false;
            View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
            mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
            if (mOpenRow != null && mOpenRow != mTouchRow) {
                mOpenRow.close();
            }
            mStartScrollX = mTouchRow == null ? 0 : mTouchRow.getScrollX();
            return false;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (!mSwiping && mTouchRow != null && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                if (Math.abs(dx) > Math.abs(dy) && mTouchRow.getMenuWidth() > 0) {
                    mSwiping = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                } else {
                    // 竖直滑动: 交给列表滚动
                    mTouchRow = null;
                }
            }
            if (mSwiping) {
                mTouchRow.scrollMenu(Math.round(mStartScrollX - dx));
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwiping) {
                mSwiping = false;
                if (mTouchRow.getScrollX() * 2 > mTouchRow.getMenuWidth()) {
                    mTouchRow.open();
                } else {
                    mTouchRow.close();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 把使用者的 Adapter 的每一行包进 SwipeRow
     */
    private class SwipeAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        SwipeAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeRow row = (SwipeRow) convertView;
            View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
            if (row == null) {
                row = new SwipeRow(getContext());
            }
            row.bind(content, position);
            return row;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }
    }

    /**
     * 一行: 使用者的行 View 铺满宽度, 菜单紧挨在它右边(界外), 向左滚动即露出菜单
     */
    private class SwipeRow extends ViewGroup {

        private View mContent;
        private SwipeMenu mMenu;
        private LinearLayout mMenuView;
        private int mPosition;

        SwipeRow(Context context) {
            super(context);
        }

        void bind(View content, int position) {
            if (content != mContent) {
                if (mContent != null) {
                    removeView(mContent);
                }
                mContent = content;
                addView(content, 0);
            }
            mPosition = position;
            if (mMenuView == null && mMenuCreator != null) {
                SwipeMenu menu = new SwipeMenu();
                mMenuCreator.create(menu);
                buildMenuView(menu);
            }
            close();
        }

        private void buildMenuView(SwipeMenu menu) {
            mMenu = menu;
            mMenuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView view = new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setText(item.getTitle());
                if (item.getTitleSize() > 0) {
                    view.setTextSize(item.getTitleSize());
                }
                view.setTextColor(item.getTitleColor());
                setBackgroundOf(view, item);
                final int index = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                        if (mOnMenuItemClickListener != null) {
                            mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
                        }
                    }
                });
                mMenuView.addView(view, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
            }
            addView(mMenuView);
        }

        @SuppressWarnings("deprecation")
        private void setBackgroundOf(View view, SwipeMenuItem item) {
            view.setBackgroundDrawable(item.getBackground());
        }

        int getMenuWidth() {
            return mMenuView == null ? 0 : mMenuView.getMeasuredWidth();
        }

        void scrollMenu(int x) {
            scrollTo(Math.max(0, Math.min(x, getMenuWidth())), 0);
        }

        void open() {
            if (mOpenRow != null && mOpenRow != this) {
                mOpenRow.close();
            }
            scrollMenu(getMenuWidth());
            mOpenRow = this;
        }

        void close() {
            scrollTo(0, 0);
            if (mOpenRow == this) {
                mOpenRow = null;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int contentHeightSpec = heightMeasureSpec;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
                ViewGroup.LayoutParams lp = mContent.getLayoutParams();
                contentHeightSpec = lp != null && lp.height > 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), contentHeightSpec);
            int height = mContent.getMeasuredHeight();
            if (mMenuView != null) {
                mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            mContent.layout(0, 0, width, height);
            if (mMenuView != null) {
                mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
            }
        }
    }
}
