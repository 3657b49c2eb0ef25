/*
 * Main screen hosting four tabs (home, cloud goods, basket, me) in a FragmentTabHost driven by
 * custom ImageView buttons. TabInfo pairs each button with its fragment class and two icons, and
 * currentTabInfo always holds the tab whose icon shows as selected. First launch is redirected to
 * the guide screen. Each resume checks for a newer app version, offering an optional or a forced
 * upgrade that downloads the APK, installs it and exits, then tries a login and reloads the
 * shopping cart.
 */
package com.torravo.jpcf.goldkitchen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;

import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.activity.BaseFragmentActivity;
import com.torravo.framework.ui.activity.FragmentEmptyActivity;
import com.torravo.framework.ui.fragment.BaseDialogFragment;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.SystemUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.ValueUtils;
import com.torravo.framework.utils.VersionUtils;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.ShoppingCartProduct;
import com.torravo.jpcf.goldkitchen.ui.GuideFragment;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;
import com.torravo.jpcf.goldkitchen.ui.cloud.CloudGoodsFragment;
import com.torravo.jpcf.goldkitchen.ui.home.HomeFragment;
import com.torravo.jpcf.goldkitchen.ui.me.MeFragment;
import com.torravo.jpcf.goldkitchen.ui.shopcart.ShoppingcartWithoutShopFragment;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Keyed by tab button view id; insertion order in initTabs fixes the order in which initView
     * adds tabs.
     */
    Map<Integer, TabInfo> tabs = new LinkedHashMap<Integer, TabInfo>();
    TabInfo currentTabInfo;

    //fragment切换控件
    private FragmentTabHost mTabHost;
    private ImageView tab_item0, tab_item1, tab_item2, tab_item3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 首次启动先显示引导页, 引导页写入"GuideFirstLoad"后再打开本页
        if (!"false".equals(GKUtils.getStringValue(this, "GuideFirstLoad", "true"))) {
            FragmentEmptyActivity.start(this, GuideFragment.class);
            finish();
            return;
        }
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_layout);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (RuntimeContext.checkVersionEnable) {
            checkVersion();
        }
        // After the login attempt succeeds, the cart goods are fetched for the user's current
        // coordinates; the empty callback adds no handling of its own.
        RuntimeContext.tryLogin(context, false, new GkResult<Object>() {
            @Override
            public void success(Object result, String requestUrl) {
                RemoteHelper.getShoppingCartGoods(context, RuntimeContext.getUserLongitude(), RuntimeContext.getUserLatitude(), new GkResult<List<ShoppingCartProduct>>() {
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Not calling super means no activity or fragment state is saved, so the tabs are rebuilt from
     * scratch after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 取消 Activity 状态保存
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Tapping the basket while login is needed starts a login and leaves the selected tab
        // unchanged.
        if (vId == R.id.tab_basket && RuntimeContext.isNeedLogin()) {
            RuntimeContext.tryLogin(context, true, new GkResult<Object>() {
            });
        } else {
            // Deselect the old tab, switch, then select the new one; tapping the current tab
            // toggles it off and back on, so it stays selected.
            currentTabInfo.toggle();

            TabInfo targetTabInfo = tabs.get(v.getId());
            mTabHost.setCurrentTabByTag(targetTabInfo.tabTag);
            targetTabInfo.toggle();

            currentTabInfo = targetTabInfo;
        }
    }

    private void initView() {
        //初始化界面
        initTabs();

        FragmentManager fm = getSupportFragmentManager();
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The tab host must be set up with the fragment manager and container before any tab is
        // added.
        mTabHost.setup(this, fm, R.id.realtabcontent);

        for (Map.Entry<Integer, TabInfo> tabEntry : tabs.entrySet()) {
            TabInfo tabInfo = tabEntry.getValue();
            // Empty indicator, because the separate ImageView buttons serve as the visible tab
            // bar.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabInfo.tabTag).setIndicator("");
            mTabHost.addTab(tabSpec, tabInfo.tabFragmentCls, null);
        }

        // At creation currentTabInfo is already home, so this changes nothing here; it matters
        // when called later from another tab.
        goHome();
    }

    private void initTabs() {
        tab_item0 = (ImageView) findViewById(R.id.tab_home);
        tab_item1 = (ImageView) findViewById(R.id.tab_cloud);
        tab_item2 = (ImageView) findViewById(R.id.tab_basket);
        tab_item3 = (ImageView) findViewById(R.id.tab_me);
        tab_item0.setOnClickListener(this);
        tab_item1.setOnClickListener(this);
        tab_item2.setOnClickListener(this);
        tab_item3.setOnClickListener(this);

        RuntimeContext.badge(context, tab_item2);

        currentTabInfo = new TabInfo(tab_item0, HomeFragment.class, R.drawable.tab_icon_home, R.drawable.tab_icon_home2);
        putTabInfo(currentTabInfo);
        putTabInfo(new TabInfo(tab_item1, CloudGoodsFragment.class, R.drawable.tab_icon_cloud, R.drawable.tab_icon_cloud2));
        putTabInfo(new TabInfo(tab_item2, ShoppingcartWithoutShopFragment.class, R.drawable.tab_icon2_40, R.drawable.tab_icon02_53));
        putTabInfo(new TabInfo(tab_item3, MeFragment.class, R.drawable.tab_icon2_42, R.drawable.tab_icon02_55));

        // 默认开启第一个Tab
        currentTabInfo.toggle();
    }

    public void goHome() {
        // Without this guard, calling on the home tab would toggle its icon off and then on again
        // for no change.
        if (currentTabInfo.tabItem.getId() != R.id.tab_home) {
            currentTabInfo.toggle();
            TabInfo homeTab = tabs.get(R.id.tab_home);
            mTabHost.setCurrentTabByTag(homeTab.tabTag);
            homeTab.toggle();
            currentTabInfo = homeTab;
        }
    }

    private void checkVersion() {
        RemoteHelper.create(context).supportVersion("android", new AdapterCallback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                RuntimeContext.checkVersionLog(context);
                final String latestVersion = ValueUtils.getString(result.get("latestVersion"));
                final String desc = ValueUtils.getString(result.get("desc"));

                // Plain string comparison, not numeric: "1.10" sorts before "1.9" because '1' <
                // '9' at the third character.
                if (RuntimeContext.APK_VERSION.compareToIgnoreCase(latestVersion) < 0) {
                    List<String> supportVersion = (List<String>) result.get("supportVersion");
                    List<String> urls = (List<String>) result.get("url");

                    // Both lists must be non-empty for any dialog to appear; only the first URL is
                    // used.
                    if (CollectionUtil.isNotEmpty(supportVersion) && CollectionUtil.isNotEmpty(urls) && urls.size() > 0) {
                        final String url = urls.get(0);
                        // If the running version is still listed as supported, the upgrade is
                        // optional; otherwise it is forced.
                        if (supportVersion.contains(RuntimeContext.APK_VERSION)) {
                            upgradeOptional(latestVersion, desc, url);
                        } else {
                            upgradeMust(latestVersion, desc, url);
                        }
                    }
                }
            }
        });
    }

    private void downloadAndInstallApk(final Context context, final String url) {

        // The APK goes in the external storage root under RuntimeContext.APK_FILE; any old copy is
        // deleted first.
        final String fileName = Environment.getExternalStorageDirectory() + "/" + RuntimeContext.APK_FILE;
        final File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }

        // The progress dialog cannot be cancelled, so the user waits until the download succeeds
        // or fails.
        final ProgressDialog progress = ProgressDialog.show(context, "请稍候", "正在下载安装包...", false, false);
        HttpUtils updateApp = new HttpUtils();

        updateApp.download(url, fileName, true, false, new RequestCallBack<File>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                progress.dismiss();
                UIUtils.toastMsg(context, "下载安装包失败, 请结束应用程序后重试");
            }

            @Override
            public void onSuccess(ResponseInfo<File> downResult) {
                progress.dismiss();
                // The version log is cleared, then the installer is started and the app exits so
                // the new package can replace it.
                RuntimeContext.clearVersionLog();
                SystemUtil.installApk(context, file);
                RuntimeContext.application.exit();
            }
        });
    }

    private void upgradeOptional(String latestVersion, String desc, final String url) {
        String msg = "有新版本可用, 现在就要更新吗?";
        if (StringUtils.isNotBlank(desc)) {
            msg = desc + "\n\n" + msg;
        }
        new BaseDialogFragment.Builder()
                .title("发现新版本 " + VersionUtils.getExternalVersion(latestVersion))
                .msg(msg)
                .negativeBtnText("下次再说")
                .negativeClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining turns off checkVersionEnable, so later resumes skip the check
                        // while the flag stays false.
                        RuntimeContext.checkVersionEnable = false;
                    }
                })
                .positiveBtnText("立刻更新")
                .positiveClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAndInstallApk(context, url);
                    }
                })
                .build()
                .show(getSupportFragmentManager(), "VersionDialog");
    }

    private void upgradeMust(String latestVersion, String desc, final String url) {
        String msg = "版本已更新, 您的版本太低, 必须更新后才能使用, 现在就要更新吗?";
        if (StringUtils.isNotBlank(desc)) {
            msg = desc + "\n\n" + msg;
        }
        BaseDialogFragment bdf = new BaseDialogFragment.Builder()
                .title("发现新版本 " + VersionUtils.getExternalVersion(latestVersion))
                .msg(msg)
                .negativeBtnText("先不更新")
                .negativeClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Refusing a forced upgrade exits the whole app.
                        RuntimeContext.application.exit();
                    }
                })
                .positiveBtnText("立刻更新")
                .positiveClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadAndInstallApk(context, url);
                    }
                })
                .build();
        // Every key event except a Back key press is consumed; Back press goes to the dialog's
        // default handling.
        bdf.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 只放行返回键按下事件, 其余按键事件均被拦截
                if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true; // 不执行父类点击事件
                }
                return false; // 执行父类点击事件
            }
        });
        bdf.show(getSupportFragmentManager(), "VersionDialog");
    }

    private void putTabInfo(MainActivity.TabInfo tabInfo) {
        // Keyed by the button's id so onClick and goHome can look a tab up from the tapped view.
        tabs.put(tabInfo.tabItem.getId(), tabInfo);
    }

    /**
     * Per-tab state: tag, fragment class, button and its two icon resources, plus a selected flag
     * kept in step with the icon shown.
     */
    static class TabInfo {
        public String tabTag;
        public Class<?> tabFragmentCls;
        private ImageView tabItem;
        private int tabDefaultImg;
        private int tabSelectedImg;

        private boolean selected = false;

        public TabInfo(ImageView tabItem, Class<?> tabFragmentCls, int tabDefaultImg, int tabSelectedImg) {
            // The fragment's simple class name is the tab tag, so each tab needs a different
            // fragment class.
            this.tabTag = tabFragmentCls.getSimpleName();
            this.tabFragmentCls = tabFragmentCls;
            this.tabItem = tabItem;
            this.tabDefaultImg = tabDefaultImg;
            this.tabSelectedImg = tabSelectedImg;
        }

        /**
         * Flips between the two icons and the selected flag; callers must pair toggles, one off
         * and one on, to keep exactly one tab selected.
         */
        public void toggle() {
            if (selected) {
                tabItem.setImageResource(tabDefaultImg);
            } else {
                tabItem.setImageResource(tabSelectedImg);
            }
            selected = !selected;
        }
    }
}
