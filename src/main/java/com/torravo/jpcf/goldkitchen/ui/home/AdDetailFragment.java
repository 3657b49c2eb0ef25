/*
 * Shows the detail of one advertisement, identified by the adv_id argument, inside a screen with a
 * back button. onCreate reads the id, onCreateView inflates the layout and binds the container and
 * back button, and onResume calls refresh to fetch the banner detail. The reply's param.d value
 * picks what goes in the container: a list becomes a column of square images, a URL string becomes
 * a WebView, and any other string becomes plain text.
 */
package com.torravo.jpcf.goldkitchen.ui.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.ui.fragment.BaseFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.UIUtils;
import com.torravo.jpcf.goldkitchen.R;
import com.torravo.jpcf.goldkitchen.RuntimeContext;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;

public class AdDetailFragment extends BaseFragment{

    private View rootView;
    private LinearLayout ad_container;
    private View back;
    /**
     * Set only from the fragment arguments; when it stays null or blank, refresh sends no request
     * and the container stays empty.
     */
    private String adv_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read in onCreate, so the id is ready before the first onResume triggers a
        // fetch.
        Bundle bundle = getArguments();
        if(bundle!=null) {
            adv_id = bundle.getString("adv_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_ad_detail, container, false);
        initView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen fetches the detail again and rebuilds
        // its content.
        refresh();
    }

    private void refresh() {
        if(StringUtils.isNotBlank(adv_id)) {
            RemoteHelper.create(context).getBannerDetail(adv_id, new AdapterCallback<Map<String, Object>>() {

                @Override
                @SuppressLint("SetJavaScriptEnabled")
                public void success(Map<String, Object> result, Response response) {
                    // Clearing first keeps a second refresh from stacking a new copy of the
                    // content under the old one; if d is neither a List nor a String, the
                    // container is left empty.
                    ad_container.removeAllViews();

                    Map<String, Object> param = (Map<String, Object>) result.get("param");
                    Object d = param.get("d");
                    if(d instanceof List) {
                        List<String> imgUrls = (List<String>) param.get("d");
                        if(CollectionUtil.isNotEmpty(imgUrls)) {
                            for (String imgUrl : imgUrls) {
                                ImageView imageView = new ImageView(context);
                                // Each image is a square as wide as the screen, for example 1080
                                // by 1080 when RuntimeContext.screenWidth is 1080.
                                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(RuntimeContext.screenWidth,RuntimeContext.screenWidth);
                                imageView.setLayoutParams(params);
                                ad_container.addView(imageView);
                                // The URL of this response is passed with each image path to
                                // UIUtils.loadImage.
                                UIUtils.loadImage(context,imageView,response.getUrl(),imgUrl);
                            }
                        }
                    } else if(d instanceof String){
                        String content = (String)d;
                        if(StringUtils.isUrl(content)) {
                            if(!content.startsWith("http://") && !content.startsWith("https://")) {
                                content = "http://"+content;
                            }
                            WebView webView = new WebView(context);
                            // JavaScript is switched on for the loaded ad page.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                            webView.loadUrl(content);
                            ad_container.addView(webView);
                        } else {
                            // A string that StringUtils.isUrl rejects is shown as plain text.
                            TextView tv = new TextView(context);
                            tv.setText(content);
                            ad_container.addView(tv);
                        }
                    }
                }
            });
        }
    }

    private void initView() {
        ad_container = (LinearLayout) rootView.findViewById(R.id.ad_container);
        back = rootView.findViewById(R.id.back);

        // The back button hands control to BaseFragment.onBack.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }
}
