/*
 * Lays out the header above its own top edge and the footer below its bottom edge, then reveals
 * them by scrolling the whole container. onInterceptTouchEvent watches moves until
 * startDragIfPulled sees a mostly vertical move past the touch slop while the content is already
 * at its top or bottom. From then on, onTouchEvent scrolls by half the finger distance. release
 * either snaps back, or pins the layout open and calls the listener. While refreshing, all touches
 * go to the children until onRefreshComplete resets the scroll and both layouts.
 */
package com.torravo.framework.ui.widget.pull;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.torravo.framework.R;

/**
 * 下拉/上拉刷新的容器：头部 LoadingLayout、包住可刷新 View 的 FrameLayout、底部 LoadingLayout。
 * 拉动时整个容器滚动露出头部或底部，松手时超过其高度即开始刷新，直到 onRefreshComplete。
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public static interface OnRefreshListener<V extends View> {
        public void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public static interface OnRefreshListener2<V extends View> {
        public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    // ptrMode 的取值, 与 values/pull.xml 的 flag 一致
    static final int MODE_DISABLED = 0x0;
    /**
     * Bit values: MODE_BOTH is 0x1 | 0x2, so startDragIfPulled tests each direction with a mask.
     */
    static final int MODE_PULL_FROM_START = 0x1;
    static final int MODE_PULL_FROM_END = 0x2;
    static final int MODE_BOTH = 0x3;

    // 手指移动距离与露出距离之比
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final FrameLayout mRefreshableViewWrapper;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;

    // XML 中的 ptrMode, -1 表示未设置: 此时 OnRefreshListener2 上下都可拉, 否则只能下拉
    private int mMode = -1;
    /**
     * Set by release and cleared only by onRefreshComplete; while it is true, isPullEnabled
     * returns false.
     */
    private boolean mRefreshing;
    private boolean mBeingDragged;
    /**
     * Fixed when a drag starts; it picks the header or footer and the sign of the scroll.
     */
    private boolean mPullFromStart;
    /**
     * mInitialY is moved to the drag start, so the pull distance begins at zero rather than at the
     * slop.
     */
    private float mInitialX, mInitialY;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] { R.attr.ptrMode });
            // Index 0 is ptrMode, the only attribute requested; the value is -1 when it is absent.
            mMode = a.getInt(0, -1);
            a.recycle();
        }
        // XML 的属性同样交给了可刷新的 View, 内边距只留在它身上
        setPadding(0, 0, 0, 0);

        // Called from this constructor, before any subclass constructor body has run, so the
        // implementation cannot rely on the subclass's own fields being set.
        mRefreshableView = createRefreshableView(context, attrs);
        // If the view took its id from the same attributes, two views would share that id;
        // clearing it leaves the id on this container only.
        mRefreshableView.setId(View.NO_ID);
        mRefreshableView.setVisibility(View.VISIBLE);
        mRefreshableViewWrapper = new FrameLayout(context);
        mRefreshableViewWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mHeaderLayout = new LoadingLayout(context, true);
        mFooterLayout = new LoadingLayout(context, false);
        // super.addView is needed because this class's addView sends children into the refreshable
        // view. Index -1 appends, giving the order header, wrapper, footer.
        super.addView(mHeaderLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(mRefreshableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        super.addView(mFooterLayout, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    final FrameLayout getRefreshableViewWrapper() {
        return mRefreshableViewWrapper;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
        // Only one listener kind is kept; setting either clears the other, which also changes the
        // default mode.
        mOnRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /**
     * 结束刷新, 收起头部/底部; 未在刷新时什么也不做
     */
    public final void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            reset();
        }
    }

    /**
     * XML 中的子 View 放进可刷新的 View (如 ScrollView) 里
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only ViewGroup content can take XML children; any other view throws.
        if (!(mRefreshableView instanceof ViewGroup)) {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup");
        }
        ((ViewGroup) mRefreshableView).addView(child, index, params);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // 头部在上边界之外, 底部在下边界之外, 拉动时滚动露出
        mHeaderLayout.layout(0, -mHeaderLayout.getMeasuredHeight(), width, 0);
        mFooterLayout.layout(0, height, width, height + mFooterLayout.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves all touches to the children while refreshing or while the mode is
        // disabled.
        if (!isPullEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mInitialX = ev.getX();
            mInitialY = ev.getY();
            mBeingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mBeingDragged) {
                startDragIfPulled(ev);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mBeingDragged = false;
            break;
        }
        // Once this is true, the rest of the gesture goes to onTouchEvent and the children receive
        // a cancel.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPullEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mInitialX = ev.getX();
            mInitialY = ev.getY();
            mBeingDragged = false;
            // Claiming DOWN lets this view receive the following moves when no child took the
            // touch.
            return true;
        case MotionEvent.ACTION_MOVE:
            if (!mBeingDragged) {
                startDragIfPulled(ev);
            }
            if (mBeingDragged) {
                pullTo(ev.getY());
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mBeingDragged) {
                mBeingDragged = false;
                release();
            }
            return true;
        }
        return false;
    }

    private int getMode() {
        if (mMode >= 0) {
            return mMode;
        }
        // Example: with no ptrMode and an OnRefreshListener2, both directions are allowed; with an
        // OnRefreshListener or no listener, only pulling down is.
        return mOnRefreshListener2 != null ? MODE_BOTH : MODE_PULL_FROM_START;
    }

    private boolean isPullEnabled() {
        return !mRefreshing && getMode() != MODE_DISABLED;
    }

    /**
     * 竖直移动超过阈值, 且可刷新的 View 已在顶部(下拉)或底部(上拉)时开始拉动
     */
    private void startDragIfPulled(MotionEvent ev) {
        float dy = ev.getY() - mInitialY;
        float dx = ev.getX() - mInitialX;
        // Example: with a slop of 16, dy 20 and dx 25 is ignored as horizontal, while dy 20 and dx
        // 5 passes.
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        int mode = getMode();
        // Pulling down needs the content at its top, where it cannot scroll up; pulling up needs
        // it at its bottom.
        if (dy > 0 && (mode & MODE_PULL_FROM_START) != 0 && !canScroll(-1)) {
            mPullFromStart = true;
        } else if (dy < 0 && (mode & MODE_PULL_FROM_END) != 0 && !canScroll(1)) {
            mPullFromStart = false;
        } else {
            return;
        }
        mBeingDragged = true;
        mInitialY = ev.getY();
    }

    private boolean canScroll(int direction) {
        T view = mRefreshableView;
        // A hidden view counts as being at both edges, so either pull works.
        if (view.getVisibility() != View.VISIBLE) {
            // 例如列表为空、显示空视图时
            return false;
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            int count = list.getChildCount();
            if (count == 0) {
                return false;
            }
            if (direction < 0) {
                // There is more content above if an earlier item exists or the first child starts
                // above the top padding.
                return list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < list.getPaddingTop();
            }
            // Likewise below: more content exists if a later item exists or the last child ends
            // past the bottom padding.
            return list.getLastVisiblePosition() < list.getCount() - 1
                    || list.getChildAt(count - 1).getBottom() > list.getHeight() - list.getPaddingBottom();
        }
        // Non-list content uses the platform check, where -1 means up and 1 means down.
        return view.canScrollVertically(direction);
    }

    private LoadingLayout currentLoadingLayout() {
        return mPullFromStart ? mHeaderLayout : mFooterLayout;
    }

    private int threshold() {
        int height = currentLoadingLayout().getHeight();
        // Before the layout has a height, the threshold falls back to 60dp, for example 180px at
        // density 3.
        return height > 0 ? height : Math.round(60 * getResources().getDisplayMetrics().density);
    }

    private void pullTo(float y) {
        float distance = mPullFromStart ? y - mInitialY : mInitialY - y;
        // Example: a 300px finger move gives an offset of 150; moving back past the start clamps
        // to 0 instead of pulling the other way.
        int offset = Math.max(0, Math.round(distance / FRICTION));
        // A negative scroll moves the content down to show the header; a positive one shows the
        // footer.
        scrollTo(0, mPullFromStart ? -offset : offset);
        currentLoadingLayout().setReleaseState(offset >= threshold());
    }

    private void release() {
        // Released short of the threshold, the container snaps back with no refresh.
        if (Math.abs(getScrollY()) < threshold()) {
            reset();
            return;
        }
        mRefreshing = true;
        LoadingLayout layout = currentLoadingLayout();
        layout.refreshing();
        // Pins the scroll at the layout's full height so the layout stays in view during the
        // refresh.
        scrollTo(0, mPullFromStart ? -layout.getHeight() : layout.getHeight());
        // OnRefreshListener gets one call for both directions; OnRefreshListener2 gets a separate
        // call for each direction.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mPullFromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void reset() {
        // Both layouts are reset because either may be showing a release or refreshing state; the
        // scroll returns instantly, without animation.
        scrollTo(0, 0);
        mHeaderLayout.reset();
        mFooterLayout.reset();
    }
}
