/*
 * One header or footer view that moves between three states: pulling, ready to release, and
 * refreshing. PullToRefreshBase calls setReleaseState while dragging, refreshing after a release
 * past the threshold, and reset afterwards. Header and footer share one layout and differ only in
 * their default labels and the arrow's rotation.
 */
package com.torravo.framework.ui.widget.pull;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torravo.framework.R;

/**
 * 上下拉刷新的头部/底部: 提示文字、图标(拉动时)与进度条(刷新时)
 */
class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    /**
     * True for the header; it flips the arrow rule in setReleaseState and picks which label set is
     * loaded.
     */
    private final boolean mHeader;
    private final ImageView mImage;
    private final ProgressBar mProgress;
    private final TextView mText;
    private final TextView mSubText;

    private CharSequence mPullLabel;
    private CharSequence mReleaseLabel;
    private CharSequence mRefreshingLabel;
    private int mState = STATE_PULL;

    LoadingLayout(Context context, boolean header) {
        super(context);
        mHeader = header;
        LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
        mImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
        mProgress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
        mText = (TextView) findViewById(R.id.pull_to_refresh_text);
        mSubText = (TextView) findViewById(R.id.pull_to_refresh_sub_text);
        if (header) {
            mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
            mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
            mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        } else {
            mPullLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
            mReleaseLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
            mRefreshingLabel = context.getString(R.string.pull_to_refresh_from_bottom_refreshing_label);
        }
        // Starts in the pull state, with the arrow shown and the progress bar gone.
        reset();
    }

    void reset() {
        mProgress.setVisibility(View.GONE);
        mImage.setVisibility(View.VISIBLE);
        // Returns the arrow and label to the pull state but leaves any custom drawable in place.
        setReleaseState(false);
    }

    void setReleaseState(boolean release) {
        mState = release ? STATE_RELEASE : STATE_PULL;
        // 图标按向下画: 头部拉动时向下、可松开时向上, 底部相反
        mImage.setRotation(mHeader == release ? 180 : 0);
        updateText();
    }

    void refreshing() {
        mState = STATE_REFRESHING;
        // INVISIBLE keeps the icon's layout space while the progress bar is shown.
        mImage.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        updateText();
    }

    private void updateText() {
        // Refreshing takes precedence over release, and release over pull, matching the three
        // values of mState.
        mText.setText(mState == STATE_REFRESHING ? mRefreshingLabel : mState == STATE_RELEASE ? mReleaseLabel : mPullLabel);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubText.setText(label);
        // Null or empty hides the second line entirely.
        mSubText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
        // The new label shows at once only if the layout is already pulling; otherwise it waits
        // until that state is reached.
        updateText();
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
        updateText();
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
        updateText();
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        mText.setTypeface(tf);
        mSubText.setTypeface(tf);
    }
}
