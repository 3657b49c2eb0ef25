/*
 * Static helpers for Android screens that write loosely typed values into TextViews and
 * ImageViews, switch views between VISIBLE and GONE, build and attach empty-list placeholders,
 * show first-run guide overlays, show a toast, and convert between dp and px. Most setters do
 * nothing when the view or value is null, and they route text through setText, show and hide.
 * Price, count and time setters take their formatting from ValueUtils and DateFormatUtil. The
 * cached Toast is the only static state. The guide overloads share a per-page flag in the default
 * SharedPreferences, which decides whether an overlay appears.
 */
package com.torravo.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torravo.framework.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class UIUtils {
	
	/**
	 * Loads through Picasso only when the view and path are present and StringUtils.getRealPath,
	 * given the request URL and the path text, returns non-blank text; otherwise the view keeps
	 * its current image. The framework's default drawable serves as both the placeholder and the
	 * error image.
	 */
	public static void loadImage(Context context, ImageView iv, String requestUrl, Object path) {
        if(iv != null && path != null) {
            String realImagePath = StringUtils.getRealPath(requestUrl, path.toString());
            if(StringUtils.isNotBlank(realImagePath)) {
                Picasso.with(context).load(realImagePath).placeholder(R.drawable.img_default).error(R.drawable.img_default).into(iv);
            }
        }
    }

    /**
     * Works like the four-argument form, but the caller's drawable resource is both the
     * placeholder and the error image.
     */
    public static void loadImage(Context context, ImageView iv, String requestUrl, Object path, int defaultImg) {
        if(iv != null && path != null) {
            String realImagePath = StringUtils.getRealPath(requestUrl, path.toString());
            if(StringUtils.isNotBlank(realImagePath)) {
                Picasso.with(context).load(realImagePath).placeholder(defaultImg).error(defaultImg).into(iv);
            }
        }
    }

    /**
     * Only the first entry of a List is loaded; any other type, or an empty list, leaves the view
     * untouched.
     */
    public static void loadImageFirst(Context context, ImageView iv, String requestUrl, Object picIdList) {
        if(iv != null && picIdList != null && picIdList instanceof List) {
            List<String> picList = (List<String>)picIdList;
            if(CollectionUtil.isNotEmpty(picList)) {
                loadImage(context, iv, requestUrl, picList.get(0));
            }
        }
    }

    /**
     * The name is written only when present, but the background is always chosen. Only a String
     * equal to "1" selects youdian_02, so an Integer 1 or null falls to youdian_01.
     */
    public static void setShopNameAndBg(TextView tv, ImageView iv, Object shopName, Object entity) {
        if(tv != null && shopName != null) {
            UIUtils.setText(tv, shopName);
        }
        if(iv != null) {
            iv.setImageResource("1".equals(entity) ? R.drawable.youdian_02 : R.drawable.youdian_01);
        }
    }

    /**
     * Left-pads codes shorter than four characters with zeros: "12" takes "0000".substring(0, 2)
     * and shows "No.0012", while "12345" shows "No.12345" and null shows "No.0000".
     */
    public static void setShopCode(TextView tv, Object value) {
        if(tv != null) {
            if(value != null) {
                String v = value.toString();
                if(v.length() < 4) {
                    UIUtils.setText(tv, "No." + "0000".substring(0, 4 - v.length()) + v);
                } else {
                    UIUtils.setText(tv, "No." + v);
                }
            } else {
                UIUtils.setText(tv, "No.0000");
            }
        }
    }

    /**
     * No listener is set when the view or phone is null; otherwise phone's text is read at click
     * time and passed to DeviceUtil.callPhone.
     */
    public static void setCallPhone(final Context context, ImageView iv, final Object phone) {
        if(iv != null && phone != null) {
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceUtil.callPhone(context, phone.toString());
                }
            });
        }
    }

    /**
     * Also shows the number as the view's text before the view is made clickable.
     */
    public static void setCallPhone(final Context context, TextView tv, final Object phone) {
        if(tv != null && phone != null) {
            tv.setText(phone.toString());
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceUtil.callPhone(context, phone.toString());
                }
            });
        }
    }

    /**
     * A null value clears the text; otherwise the string is reformatted with the SDF_YMDHM
     * pattern.
     */
    public static void setTime(TextView tv, Object value) {
        UIUtils.setText(tv, value == null ? "" : DateFormatUtil.format(value.toString(), DateFormatUtil.SDF_YMDHM));
    }
	
	/**
	 * Null, blank or unparsable values become an empty string in ValueUtils.getLocalTime, which
	 * clears the view.
	 */
	public static void setLocalTime(TextView tv, Object value) {
        UIUtils.setText(tv, ValueUtils.getLocalTime(value));
    }

    /**
     * The count goes through ValueUtils.getInt, so "3.7" shows the prefix followed by 3, and
     * unparsable text shows 0.
     */
    public static void setGoodsNumX(TextView tv, Object num) {
        UIUtils.setText(tv, num == null ? "" : "\u00d7" + ValueUtils.getInt(num));
    }

    /**
     * A null or blank price hides the view. Otherwise the view is shown with a prefix and the
     * two-decimal text from ValueUtils.toFixed, so "5" shows as "5.00".
     */
    public static void setPrice(TextView tv, Object price) {
        if(price == null || "".equals(price.toString().trim())) {
            UIUtils.hide(tv);
        } else {
            UIUtils.show(tv);
            UIUtils.setText(tv, "\uffe5" + ValueUtils.toFixed(price));
        }
    }

    /**
     * Same flow as setPrice, but the text goes through setStrikeThruText so it is drawn struck
     * out.
     */
    public static void setStrikeThruPrice(TextView tv, Object price) {
        if(price == null || "".equals(price.toString().trim())) {
            UIUtils.hide(tv);
        } else {
            UIUtils.show(tv);
            UIUtils.setStrikeThruText(tv, "\uffe5" + ValueUtils.toFixed(price));
        }
    }

    /**
     * defaultText is used only when text is null; empty text is kept as it is.
     */
    public static void setText(TextView tv, CharSequence text, CharSequence defaultText) {
        setText(tv, text != null ? text:defaultText);
    }

    /**
     * Both setText overloads do nothing for a null view or null text, so the previous text stays
     * instead of being cleared.
     */
    public static void setText(TextView tv, CharSequence text) {
        if(tv != null && text != null) {
            tv.setText(text);
        }
    }

    public static void setText(TextView tv, Object text) {
        if(tv != null && text != null) {
            tv.setText(text.toString());
        }
    }

    /**
     * Null or blank text hides the view and anything else shows it. Text is written only when the
     * view is shown, so a hidden view keeps its old text.
     */
    public static void setShownText(TextView tv, Object text) {
        if(tv != null) {
            if(text == null) {
                tv.setVisibility(View.GONE);
            } else {
                String t = text.toString();
                boolean shown = StringUtils.isNotBlank(t);
                tv.setVisibility(shown ? View.VISIBLE:View.GONE);
                if(shown) {
                    tv.setText(t);
                }
            }
        }
    }

    /**
     * Unlike the two-argument form, any non-null text is written even when flag hides the view,
     * and blank text can be shown.
     */
    public static void setShownText(TextView tv, Object text, boolean flag) {
        if(tv != null) {
            if(text == null) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(text.toString());
                tv.setVisibility(flag ? View.VISIBLE:View.GONE);
            }
        }
    }

    public static void setNumber(TextView tv, Number number) {
        if(tv != null && number != null) {
            tv.setText(number.toString());
        }
    }

    public static void setInt(TextView tv, Object number) {
        if(tv != null && number != null) {
            // Strips a trailing ".0", so "3.0" shows as "3" and "3.05" stays "3.05".
            tv.setText(number.toString().replaceAll("\\.0$", ""));
        }
    }

    public static void setStrikeThruText(TextView tv, CharSequence text) {
        if(tv != null && text != null) {
            tv.setText(text);
            // The strike-through flag is added to the paint's other flags, such as anti-aliasing.
            tv.getPaint().setFlags(tv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * defaultText is used only when text is null.
     */
    public static void setStrikeThruText(TextView tv, CharSequence text, CharSequence defaultText) {
        setStrikeThruText(tv, text != null ? text:defaultText);
    }

    /**
     * click must be an OnClickListener or the cast throws ClassCastException. A null text or a
     * null click leaves that part unchanged.
     */
    public static void setClickableText(TextView tv, Object text, Object click) {
        if(tv != null) {
            if(text != null) {
                tv.setText(text.toString());
            }
            if(click != null) {
                tv.setOnClickListener((OnClickListener)click);
            }
        }
    }

    /**
     * resId's text is parsed as an integer resource id, so a non-numeric value throws
     * NumberFormatException. click must be an OnClickListener.
     */
    public static void setClickableImage(ImageView iv, Object resId, Object click) {
        if(iv != null) {
            if(resId != null) {
                iv.setImageResource(Integer.valueOf(resId.toString()));
            }
            if(click != null) {
                iv.setOnClickListener((OnClickListener)click);
            }
        }
    }

    public static void show(View... views) {
        for(View view : views) {
            if(view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null entries are skipped. GONE also removes the view from layout, so the space it took is
     * freed.
     */
    public static void hide(View... views) {
        for(View view : views) {
            if(view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * isShown is false when any ancestor is not visible, so a VISIBLE view under a hidden parent
     * counts as hidden and is set VISIBLE.
     */
    public static void toggle(View view) {
    	if(view != null) {
    		toggle(view, !view.isShown());
    	}
    }

    public static void toggle(View view, boolean flag) {
        if(view != null) {
            if(flag) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With true, showView is shown and hideView is hidden; with false the roles swap. Two View
     * arguments resolve to toggle(View, View), not to the varargs form.
     */
    public static void toggle(boolean flag, View showView, View hideView) {
        if(flag) {
            toggle(showView, hideView);
        } else {
            toggle(hideView, showView);
        }
    }

    /**
     * Nothing changes unless both views are non-null.
     */
    public static void toggle(View showView, View hideView) {
        if(showView != null && hideView != null) {
            showView.setVisibility(View.VISIBLE);
            hideView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs at least one view to hide, and every element of hideViews must be non-null because
     * each is used directly.
     */
    public static void toggle(View showView, View... hideViews) {
        if(showView != null && hideViews.length != 0) {
            showView.setVisibility(View.VISIBLE);
            for(View hideView : hideViews) {
                hideView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Flips view between GONE and VISIBLE, setting iv to next when collapsing and to more when
     * expanding. Neither view may be null.
     */
    public static void toggle(View view, ImageView iv, int next, int more) {
		if(view.isShown()) {
			view.setVisibility(View.GONE);
			iv.setImageResource(next);
		} else {
			view.setVisibility(View.VISIBLE);
			iv.setImageResource(more);
		}
	}
    
    
    /**
     * 加载空数据视图
     */
    public static View getEmptyView(Context context, String text) {
    	// Builds a full-size vertical layout holding one centered TextView. Blank text falls back
    	// to the built-in message, size 16 is in sp, the TextView default unit, and the minimum
    	// height of 48 is in pixels.
    	LinearLayout ll = new LinearLayout(context);
    	ll.setOrientation(LinearLayout.VERTICAL);
    	ll.setGravity(Gravity.CENTER);
    	ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    	
    	TextView textView = new TextView(context);
    	textView.setText(StringUtils.isBlank(text)?"没有数据":text);
    	textView.setGravity(Gravity.CENTER);
    	textView.setTextSize(16);
    	textView.setMinHeight(48);
    	ll.addView(textView);
    	return ll;
    }
    
    public static View getEmptyView(Context context, int imgResId, String text) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the root's XML layout params. The layout must contain
        // empty_imageview and empty_textview.
        View emptyView = inflater.inflate(R.layout.empty_view, null);
        ImageView img = (ImageView)emptyView.findViewById(R.id.empty_imageview);
        // Only a positive resource id shows the image; 0 or a negative value hides it.
        if(imgResId > 0) {
            img.setVisibility(View.VISIBLE);
            img.setImageResource(imgResId);
        } else {
            img.setVisibility(View.GONE);
        }
	    TextView textview = (TextView)emptyView.findViewById(R.id.empty_textview);
        textview.setText(text);
        return emptyView;
    }
	
	public static View getEmptyView(Context context, int imgResId, String text, String btnText, View.OnClickListener click) {
		View emptyView = getEmptyView(context, imgResId, text);
		TextView btn = (TextView)emptyView.findViewById(R.id.empty_btn);
		// The button appears only when there is both a non-blank label and a listener.
		if(StringUtils.isBlank(btnText) || click == null) {
			btn.setVisibility(View.GONE);
		} else {
			btn.setVisibility(View.VISIBLE);
			btn.setText(btnText);
			btn.setOnClickListener(click);
		}
		return emptyView;
	}
    
    /**
     * 设置默认的空数据视图
     */
    public static void setEmptyView(AdapterView<?> adapterView, Context context, String text) {
    	View emptyView = getEmptyView(context, text);
    	UIUtils.setEmptyView(adapterView, emptyView);
    }
    
    /**
     * 自定义空数据视图
     */
    public static void setEmptyView(AdapterView<?> adapterView, View emptyView) {
    	// The view starts hidden, and AdapterView.setEmptyView then shows or hides it as the
    	// adapter is empty or not.
    	emptyView.setVisibility(View.GONE);
    	// adapterView must already be attached to a ViewGroup parent, or the cast or the lookup
    	// fails.
    	ViewGroup parent = (ViewGroup) adapterView.getParent();
    	// Removing any earlier view tagged empty_view stops repeated calls from stacking
    	// placeholders in the same parent.
    	View view = parent.findViewById(R.id.empty_view);
    	if(view != null) {
    		parent.removeView(view);
    	}
    	
    	// This id lets the next call find and replace the placeholder.
    	emptyView.setId(R.id.empty_view);
    	parent.addView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	adapterView.setEmptyView(emptyView);
    }
	
	/**
     * 新功能指导页
     * 
     * @param pageTag - Activity或Fragment等页面唯一标识
     * @param guideImgIds - 可点击多次切换的指导页图片资源ID数组
     */
    public static void setGuideImage(Activity act, String pageTag, OnClickListener lastClick, final int... guideImgIds) {
        // The guide overloads share one flag per page, stored under pageTag + "_firstLogin". The
        // flag is written true when absent and false when the guide is dismissed, and the guide
        // shows only while it reads true.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        final Editor editor = preferences.edit();
        final String key = pageTag + "_firstLogin";
        if (!preferences.contains(key)) {
            editor.putBoolean(key, true);
            editor.commit();
        }
        if (preferences.getBoolean(key, true)) {
            // Overlays go into the window's content FrameLayout. If that view is not a
            // FrameLayout, nothing is shown and the flag stays true.
            ViewGroup contentParent = (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content);
            if (contentParent instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) contentParent;
                // Every image is built up front, but only the first is added. Each click removes
                // the current image and adds the next, so with three ids the clicks go 0, then 1,
                // then 2, then done.
                final View[] guideImageViews = new View[guideImgIds.length];
                for (int i = 0; i < guideImgIds.length; i++) {
                    ImageView guideImageView = new ImageView(act);
                    guideImageView.setImageResource(guideImgIds[i]);
                    guideImageView.setScaleType(ScaleType.FIT_XY);
                    final int imgIndex = i;
                    guideImageView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            frameLayout.removeView(guideImageView);
                            // On the last image the flag is set to false so later calls show
                            // nothing, and lastClick receives the removed view.
                            if (imgIndex == guideImgIds.length - 1) {
                                editor.putBoolean(key, false);
                                editor.commit();
                                lastClick.onClick(guideImageView);
                            } else {
                                frameLayout.addView(guideImageViews[imgIndex + 1]);
                            }
                        }
                    });
                    if (imgIndex == 0) {
                        frameLayout.addView(guideImageView);
                    }
                    guideImageViews[i] = guideImageView;
                }
            }
        }

    }

    /**
     * 新功能指导页
     * 
     * @param pageTag - Activity或Fragment等页面唯一标识
     */
    public static void setGuideImage(Activity act, int guideLayoutId, String pageTag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        final Editor editor = preferences.edit();
        final String key = pageTag + "_firstLogin";
        if (!preferences.contains(key)) {
            editor.putBoolean(key, true);
            editor.commit();
        }
        if (preferences.getBoolean(key, true)) {
            ViewGroup contentParent = (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content);
            if (contentParent instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) contentParent;
                // The inflated guide sits over the content; one click anywhere on it removes it
                // and clears the flag.
                final View guideView = LayoutInflater.from(act).inflate(guideLayoutId, null);
                guideView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        frameLayout.removeView(guideView);
                        editor.putBoolean(key, false);
                        editor.commit();
                    }
                });
                frameLayout.addView(guideView);
            }
        }
    }

    /**
     * 新功能指导页
     * 
     * @param pageTag - Activity或Fragment等页面唯一标识
     */
    public static void setGuideImage(Activity act, View guideView, String pageTag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
        final Editor editor = preferences.edit();
        final String key = pageTag + "_firstLogin";
        if (!preferences.contains(key)) {
            editor.putBoolean(key, true);
            editor.commit();
        }
        if (preferences.getBoolean(key, true)) {
            ViewGroup contentParent = (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content);
            if (contentParent instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) contentParent;
                // Same flow with a view the caller built. guideView must not already have a
                // parent, because addView throws IllegalStateException for a view that has one.
                guideView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        frameLayout.removeView(guideView);
                        editor.putBoolean(key, false);
                        editor.commit();
                    }
                });
                frameLayout.addView(guideView);
            }
        }
    }
	
	/**
	 * One Toast is shared across calls, so a new message replaces the current text instead of
	 * queueing another toast. It keeps the application context, so no activity is held.
	 */
	private static Toast toast;
	public static void toastMsg(Context context, String msg) {
		// Only the first call's context is used, through its application context; later calls
		// replace the text and show the toast again.
		if(toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
	
	/**
	 * dp2px
	 */
	public static int dp2px(Context context, float dp){
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px, and 10 dp at density 2 gives 20.5, truncated to 20.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * px2dp
	 */
	public static int px2dp(Context context, float px){
		// The inverse, with the same rounding: 5 px at density 1.5 gives 3.33 + 0.5, truncated to
		// 3 dp.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}
	
	
	/**
	 * 透明背景
	 */
	public static void alphaBackground(Window window, float alpha) {
		// The alpha applies to the whole window, from 0 (transparent) to 1 (opaque). setAttributes
		// is needed for the changed params to take effect.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = alpha;
		window.setAttributes(lp);
	}

}
