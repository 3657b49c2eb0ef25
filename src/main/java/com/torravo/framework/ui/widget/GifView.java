/*
 * Decodes a GIF resource into a Movie and measures itself as the GIF size plus padding. On each
 * draw it picks the frame from the time elapsed since playback started and scales that frame to
 * fit the content area. While visible, it asks for the next animation frame so the GIF keeps
 * looping.
 */
package com.torravo.framework.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 循环播放 GIF（raw 或 drawable 目录下的 .gif）的视图，用 android.graphics.Movie 解码。
 */
public class GifView extends View {

	/** 动画时长为 0 的 GIF 按此时长(ms)循环 */
	private static final int DEFAULT_DURATION = 1000;

	private Movie movie;
	private long movieStart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie 只能画在软件画布上
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * 播放指定的 GIF 资源，替换正在播放的
	 */
	public void setMovieResource(int resId) {
		InputStream is = getResources().openRawResource(resId);
		try {
			movie = Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// 关闭失败不影响已解码的内容
			}
		}
		// Zero means not started, so the next onDraw restarts the new GIF from its first frame.
		movieStart = 0;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(
				resolveSize(movie.width() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(movie.height() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0) {
			movieStart = now;
		}
		int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
		// Example: a duration of 800ms and 2100ms since start give a frame time of 500.
		movie.setTime((int) ((now - movieStart) % duration));

		// 等比缩放到内容区并居中
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a 200x100 content area and a 100x100 GIF give a scale of 1 and a 50px left
		// offset that centres it.
		float scale = Math.min(contentWidth / (float) movie.width(), contentHeight / (float) movie.height());
		// Zero or negative before layout, or when padding fills the view, so nothing is drawn.
		if (scale <= 0) {
			return;
		}
		canvas.save();
		canvas.translate(getPaddingLeft() + (contentWidth - movie.width() * scale) / 2,
				getPaddingTop() + (contentHeight - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restore();

		// A hidden view stops scheduling redraws.
		if (getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
