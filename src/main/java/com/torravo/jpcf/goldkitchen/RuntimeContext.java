/*
 * Holds app-wide static state: device and screen details, the session (cookie, phone number,
 * verify code), login status with a 30-minute timeout, the chosen server, the user's address, and
 * the shopping-cart count and contents. init must run first, because it sets appContext, which
 * most other methods pass to system services, the persisted store or remote calls. Session and
 * cart getters load from the GKUtils store on first blank or null read, and setters write both the
 * field and the store. tryLogin checks state, loginByPwd makes the remote login, and loginFail
 * either opens the login screen or reports failure. Error logs and version logs are posted
 * remotely, and a file is deleted or a marker stored only when the post succeeds.
 */
package com.torravo.jpcf.goldkitchen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.torravo.framework.api.AdapterCallback;
import com.torravo.framework.api.GkResult;
import com.torravo.framework.ui.widget.BadgeView;
import com.torravo.framework.utils.CollectionUtil;
import com.torravo.framework.utils.DateFormatUtil;
import com.torravo.framework.utils.StringUtils;
import com.torravo.framework.utils.SystemUtil;
import com.torravo.framework.utils.UIUtils;
import com.torravo.framework.utils.VersionUtils;
import com.torravo.jpcf.goldkitchen.api.RemoteHelper;
import com.torravo.jpcf.goldkitchen.api.module.Address;
import com.torravo.jpcf.goldkitchen.utils.GKUtils;
import com.torravo.jpcf.goldkitchen.utils.ResponseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RuntimeContext {

    /**
     * Stays null until init assigns it; getRunningTaskInfo checks for that null, but the other
     * users here do not.
     */
    public static Context appContext;
    public static final String APK_FILE = "youchu.apk";
    public static boolean DEBUG_MODE = false;
    public static String deviceId;
    public static String manufacturer = android.os.Build.MANUFACTURER;
    public static String model = android.os.Build.MODEL;
    public static String release = android.os.Build.VERSION.RELEASE;
    /**
     * One shared map that checkVersionLog refills with the same six keys on each call, so earlier
     * values are overwritten rather than piling up.
     */
    public static Map<String, String> params = new HashMap<>();
    public static Set<String> ErrorLogKey = new HashSet<>();
    public static boolean checkVersionEnable = true;

    //is login show
    public static boolean isLoginShow = false;
    // session info
    private static String cookie;
    private static String userTelephone;
    private static  String verifyCode;

    /**
     * Both toast and isTestEnv read the flag, so flipping it turns debug toasts on or off and
     * marks the environment as a test one.
     */
    public static void toggleDebugMode() {
        DEBUG_MODE = !DEBUG_MODE;
    }


    /**
     * Shows nothing unless debug mode is on and msg is non-null; any object is shown through its
     * toString.
     */
    public static void toast(Object msg) {
        if (DEBUG_MODE && msg != null) {
            UIUtils.toastMsg(RuntimeContext.appContext, msg.toString());
        }
    }

    /**
     * True in debug mode, or when the current server string starts with "192" or contains ":6008".
     * Calling getServer may load the server list on first use.
     */
    public static boolean isTestEnv() {
        return DEBUG_MODE || getServer().startsWith("192") || getServer().indexOf(":6008") != -1;
    }

    /**
     * Filled by init from the default display's metrics; until then the sizes stay 0 and density
     * stays 1.0.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int sdk_int = android.os.Build.VERSION.SDK_INT;
    public static float density = 1.0f;
    /**
     * 初始化系统参数
     *
     * @param application
     */
    public static void init(GkApplication application) {
        checkVersionEnable = true;

        // appContext must be assigned before the system services are read and before
        // checkErrorLog, which uses it.
        RuntimeContext.application = application;
        RuntimeContext.appContext = application.getApplicationContext();

        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        // 屏幕分辨率 高*宽
        screenWidth = metric.widthPixels;
        screenHeight = metric.heightPixels;
        density = metric.density;

        TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Used as the first part of the "deviceId|phone" keys for version-log markers.
        deviceId = tm.getDeviceId();

        // Runs last so that appContext is already set when stored error logs are gathered and
        // uploaded.
        checkErrorLog();
    }

    /**
     * The params argument hides the static params map, so the body holds only this string.
     * LinkedHashMap keeps the keys in insertion order, from userId through reportTime. A phone of
     * "123" gives the userId "yh_123".
     */
    public static Map<String, String> buildErrorLogInfo(String url, String  params, String trace) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("userId", "yh_" + getUserTelephone());
        body.put("version", APK_VERSION);
        body.put("manufacturer", manufacturer + " " + model);
        body.put("os", "Android " + release + " " + sdk_int);

        body.put("url", url);
        body.put("trace", trace);
        body.put("params", params);
        body.put("reportTime", DateFormatUtil.formatNow());
        return body;
    }

    /**
     * Each log file is read into a map and posted. The file is deleted only in the success
     * callback, so a failed upload leaves it on disk for the next init to send again. log is final
     * so the callback can capture it.
     */
    public static void checkErrorLog() {
        List<File> errorLogs = SystemUtil.getErrorLogs(appContext);
        if(CollectionUtil.isNotEmpty(errorLogs)) {
            for(final File log : errorLogs) {
                Map<String, String> body = SystemUtil.readLogFromFile(log);
                RemoteHelper.create(appContext).versionErrorLog(body, new AdapterCallback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        log.delete();
                    }
                });
            }
        }
    }



    /**
     * record current verion log
     */
    public static void clearVersionLog() {
        //save version token string
        final String userTelephone = GKUtils.getUserTelephone();
        // Reads the phone straight from the store rather than the cached field. It does nothing
        // when no phone is stored. It writes "true", which can never equal APK_VERSION, so the
        // next checkVersionLog posts again.
        if(StringUtils.isNotBlank(userTelephone)) {
            final String key = deviceId + "|" + userTelephone;
            GKUtils.setStringValue(RuntimeContext.appContext, key, "true");
        }
    }

    /**
     * post verion log
     */
    public static void checkVersionLog(final Context context) {
        //save version token string
        final String userTelephone = GKUtils.getUserTelephone();
        // Skipped when no phone is stored. For device "abc" and phone "123" the key is "abc|123".
        if(StringUtils.isNotBlank(userTelephone)) {
            final String key = deviceId + "|" + userTelephone;
            String version = GKUtils.getStringValue(RuntimeContext.appContext, key, "");
            // The default "" means a key that was never stored always triggers a post. After a
            // successful post, nothing more is sent for that device and phone until APK_VERSION
            // changes.
            if(!APK_VERSION.equals(version)) {
                params.put("userId", "yh_" + userTelephone);
                params.put("device", deviceId);
                params.put("version", APK_VERSION);
                // Height comes first, then width and density, for example "1920x1080,3.0".
                params.put("screen", screenHeight + "x" + screenWidth + ","+density);
                params.put("os", "Android " + release + " " + sdk_int);
                params.put("manufacturer", manufacturer + " " + model);
                RemoteHelper.create(context).versionLog(params, new AdapterCallback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        // The version is stored only when the post succeeds, so a failed post is
                        // retried on a later call.
                        GKUtils.setStringValue(RuntimeContext.appContext, key, APK_VERSION);
                    }
                });
            }
        }
    }

    /**
     * Sent in both kinds of log and used as the sent marker; getExternalVersion derives the
     * displayed form from it through VersionUtils.
     */
    public final static String APK_VERSION = "V2R1C0B01";
    public static String getExternalVersion() {
        return VersionUtils.getExternalVersion(APK_VERSION);
    }

    // login info

    public static long lastLoginTime = 0;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes from lastLoginTime.
     */
    private static long TIMEOUT_DURATION = 30*60*1000;
    /**
     * This check also sets isLogin to false once the time has passed. With lastLoginTime at 0 the
     * elapsed time is the whole epoch offset, so it always counts as timed out.
     */
    private static boolean isLoginTimeout() {
        boolean res = System.currentTimeMillis() - RuntimeContext.lastLoginTime > TIMEOUT_DURATION;
        if(res) {
            isLogin = false;
        }
        return res;
    }
    public static boolean isLogin = false;

    public static boolean isNeedLogin() {
        // Short-circuits: when isLogin is false the timeout is not checked, and when isLogin is
        // true an expired timeout also clears it.
        return !isLogin || isLoginTimeout();
    }


    public static void showLogin(Activity context) {
        // The flag is set to true after the start, and while it is true further calls do nothing.
        // SINGLE_TOP reuses a LoginActivity already on top, and the "onlyLogin" extra is always
        // true here.
        if(!isLoginShow) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("onlyLogin", true);
            Intent intent = new Intent(context, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(bundle);
            context.startActivity(intent);
            isLoginShow = true;
        }
    }

    /**
     * 尝试登录，如果尚未登录或者登录过期，则用保存的手机号和密码登录
     *
     * @param context
     *            当触发时所处的Activity
     * @param showUiWhenNoLogin
     *            尚未登录或者登录过期时，是否直接进入登录UI界面
     * @param callback
     *            登录接口GkResult回调
     */
    public static void tryLogin(final Activity context,
                                final boolean showUiWhenNoLogin, final GkResult<Object> callback) {

        // A lock-free check first. Under the class lock, the state is checked again before a
        // password login starts, so a caller that waited on the lock gets success when the login
        // is no longer needed. In every success case here the callback gets (null, "") and may
        // itself be null.
        if (isNeedLogin()) {
            synchronized (RuntimeContext.class) {
                if (isNeedLogin()) {
                    loginByPwd(context, showUiWhenNoLogin, callback);
                } else {
                    if (callback != null) {
                        callback.success(null, "");
                    }
                }
            }
        } else {
            //已登陆，不需要做其它处理
            if(callback != null) {
                callback.success(null, "");
            }
        }
    }

    /**
     * Reads the phone and verify code through the caching getters and fails at once if either is
     * blank.
     */
    private static void loginByPwd(final Activity context, final boolean showUiWhenNoLogin,
                                   final GkResult<Object> callback) {
        String telNo = RuntimeContext.getUserTelephone();
        String password = RuntimeContext.getVerifyCode();
        if (StringUtils.isBlank(telNo) || StringUtils.isBlank(password)) {
            RuntimeContext.loginFail(context, showUiWhenNoLogin, callback, "手机号或者密码为空");
            return;
        }
        // A local map that hides the static params, so the version-log data is not sent with the
        // login.
        Map<String, String> params = new HashMap<>();
        params.put("telNo", telNo);
        params.put("password", password);
        RemoteHelper.create(context).loginByPwd(params, new Callback<Map<String, String>>() {
            @Override
            public void failure(RetrofitError error) {
                // A transport failure and a non-"success" status both report the same mismatch
                // message.
                RuntimeContext.loginFail(context, showUiWhenNoLogin, callback, "手机号或者密码不匹配");
            }

            @Override
            public void success(Map<String, String> result, Response response) {
                // On success, isLogin and lastLoginTime are set before anything else, so
                // isNeedLogin turns false even while the address fetch is still running.
                if ("success".equals(result.get("status"))) {
                    isLogin = true;
                    lastLoginTime = System.currentTimeMillis();
                    //登录获取用户的cookie信息
                    String cookie = ResponseUtils.getHeaderCookie(response);
                    // A blank header cookie leaves the saved cookie unchanged.
                    if (StringUtils.isNotBlank(cookie)) {
                        RuntimeContext.setCookie(cookie);
                    }
                    //登录获取用户的地址信息
                    if (RuntimeContext.userAddress == null) {

                        // When no address is held yet, the callback is called with the request URL
                        // only after the addresses arrive; otherwise it gets success at once with
                        // "".
                        RemoteHelper.getAddresses(context, new GkResult<List<Address>>() {
                            @Override
                            public void success(List<Address> addresses, String requestUrl) {
                                if (callback != null) {
                                    callback.success(null, requestUrl);
                                }
                            }
                        });

                    } else if (callback != null) {
                        callback.success(null, "");
                    }

                } else {
                    RuntimeContext.loginFail(context, showUiWhenNoLogin, callback, "手机号或者密码不匹配");
                }
            }
        });
    }


    static void loginFail(final Activity context, final boolean showUiWhenNoLogin, final GkResult<Object> callback, String failMsg) {
        // When the UI is asked for and not yet showing, the login screen opens and the callback is
        // not called. Otherwise, including when the screen is already up, the callback gets
        // failure with failMsg.
        if (showUiWhenNoLogin && !isLoginShow) {
            RuntimeContext.showLogin(context);
        } else {
            if (callback != null) {
                callback.failure(failMsg);
            }
        }
    }



    // session
    public static String getCookie() {
        // A blank value counts as unloaded, so after setCookie("") each read goes back to the
        // store.
        if(StringUtils.isBlank(cookie)) {
            cookie = GKUtils.getCookie();
        }
        return cookie;
    }

    /**
     * Writes the field and the store together, so the cached and persisted values match. The phone
     * and verify-code setters below follow the same pattern.
     */
    public static void setCookie(String cookie) {
        RuntimeContext.cookie = cookie;
        GKUtils.setCookie(cookie);
    }

    public static String getUserTelephone() {
        if(StringUtils.isBlank(userTelephone)) {
            userTelephone = GKUtils.getUserTelephone();
        }
        return userTelephone;
    }

    public static void setUserTelephone(String userPhone) {
        RuntimeContext.userTelephone = userPhone;
        GKUtils.setUserTelephone(userPhone);
    }

    public static String getVerifyCode() {
        if(StringUtils.isBlank(verifyCode)) {
            verifyCode = GKUtils.getVerifyCode();
        }
        return verifyCode;
    }

    public static void setVerifyCode(String verifyCode) {
        RuntimeContext.verifyCode = verifyCode;
        GKUtils.setVerifyCode(verifyCode);
    }

    // remove session
    public static void clearLogin() {
        // Clears the session first. The blank phone and verify code then make loginByPwd fail
        // until they are set again, and lastLoginTime of 0 makes isLoginTimeout true.
        clearSession();
        setUserTelephone("");
        setVerifyCode("");
        isLogin = false;
        lastLoginTime = 0;
    }
    public static void clearSession() {
        // Keeps the phone and verify code, so tryLogin can log in again afterward. Setting the
        // cart count to null empties the cache and saves null through GKUtils; the next read takes
        // whatever the store then returns, and the badge refreshes.
        setCookie("");
        setUserAddress(null);
        userAddressList.clear();
        //清除缓存的购物车商品
        removeAllGoodsFromShoppingCart();
        //清除缓存的购物车数量
        setShoppingCartGoodsNum(null);
    }

    // server chage info
    public static GkApplication application;
    /**
     * Loaded lazily by getServer from GKUtils; serverIndex is the persisted position in allServer.
     */
    public static String[] allServer;
    public static String server;
    public static Integer serverIndex;
    /**
     * Expects getServer to have run, so that allServer and serverIndex are set. Clearing server
     * and the RemoteHelper server info makes getServer compute the entry again. The index wraps:
     * with 3 servers, index 2 becomes 3 and then resets to 0.
     */
    public static void changeServer(){
        server = null;
        RemoteHelper.clearServerInfo();
        serverIndex++;
        if(serverIndex >= allServer.length ) {
            serverIndex = 0;
        }
        GKUtils.setConfigServerIndex(serverIndex);
        server = getServer();
        UIUtils.toastMsg(appContext, "切换到服务器->" + server);
    }
    public static void changeServer(int index){
        server = null;
        RemoteHelper.clearServerInfo();
        // The index must be a valid position in allServer, because getServer reads the array at
        // it.
        serverIndex = index;
        GKUtils.setConfigServerIndex(serverIndex);
        server = getServer();
        UIUtils.toastMsg(appContext, "切换到服务器->" + server);
    }
    public static String getServer(){
        // The cached string is returned until it is cleared. The list and index are reloaded only
        // when the list is null or empty or the index is null.
        if(StringUtils.isBlank(server)){
            if(allServer == null || allServer.length == 0 || serverIndex == null) {
                allServer = GKUtils.getDefaultServer(appContext);
                serverIndex = GKUtils.getConfigServerIndex();
            }
            server = allServer[serverIndex];
        }
        return server;
    }

    // user info
    static Address userAddress = null;
    public static List<Address> userAddressList = new ArrayList<>();

    public static void setUserAddress(Address address) {
        userAddress = address;
    }
    public static Address getUserAddress() {
        return userAddress;
    }
    public static boolean isNotExistsUserAddress(){
        return !isExistsUserAddress();
    }
    /**
     * Checks only for null. An address whose id is blank therefore makes this false while
     * isNotExistsUserAddress is true.
     */
    public static boolean isNotExistsAddress(){
        return userAddress ==null;
    }
    public static boolean isExistsUserAddress(){
        return  userAddress !=null && StringUtils.isNotBlank(userAddress.getAddressId());
    }
    public static boolean isCurrentUserAddress(String addressId) {
        // False when no address with an id is held. The stored id's equals is used, so a null
        // argument also gives false.
        return (isExistsUserAddress() && userAddress.getAddressId().equals(addressId));
    }
    public static String getUserAddressId() {
        // These getters return "" only when no address is held; otherwise they return the field,
        // which may itself be null.
        return userAddress == null ? "" : userAddress.getAddressId();
    }
    public static String getUserReceiver() {
        return userAddress == null ? "" : userAddress.getReceiver();
    }
    public static String getUserMobilePhone() {
        return userAddress == null ? "" : userAddress.getMobilePhone();
    }
    public static String getUserReceiveAddress() {
        return userAddress == null ? "" : userAddress.getAddress();
    }
    public static String getUserLongitude() {
        return userAddress == null ? "" : userAddress.getLongitude();
    }
    public static String getUserLatitude() {
        return userAddress == null ? "" : userAddress.getLatitude();
    }
    public static boolean hasLocation() {
        // Both coordinates must be non-blank.
        return userAddress != null && StringUtils.isNotBlank(userAddress.getLongitude()) && StringUtils.isNotBlank(userAddress.getLatitude());
    }


    // shopping cart goods num
    //*********************************************************************************
    private static Integer shoppingCartGoodsNum;

    /**
     * Holds the badge from the most recent badge(Context, View) call; each later count change
     * updates that badge.
     */
    public static BadgeView badgeView;
    public static ImageView goodsImageView;

    // show  shoppingCartController good num
    public static void badge(Context context, View view) {
        // Attaches a badge to the view with the current count and isAdd false.
        badgeView = BadgeView.badge(context, view).badgeValue(getShoppingCartGoodsNum(), false);
    }

    /**
     * Does nothing until a badge has been attached.
     */
    public static void badge(boolean isAdd) {
        if(badgeView != null) {
            badgeView.badgeValue(getShoppingCartGoodsNum(), isAdd);
        }
    }

    public static Integer getShoppingCartGoodsNum() {
        if(shoppingCartGoodsNum == null) {
            shoppingCartGoodsNum = GKUtils.getShoppingCartGoodsNum();
        }
        return shoppingCartGoodsNum;
    }

    /**
     * Passing null empties the cache, and the next read loads from the store again.
     */
    public static void setShoppingCartGoodsNum(Integer goodsNum) {
        shoppingCartGoodsNum = goodsNum;
        GKUtils.setShoppingCartGoodsNum(shoppingCartGoodsNum);
        badge(true);
    }

    public static void incrementShoppingCartGoodsNum(Integer goodsNum) {
        // Both the current count and goodsNum are unboxed, so neither may be null. For example, 3
        // + 2 stores 5 and refreshes the badge with isAdd true.
        shoppingCartGoodsNum = getShoppingCartGoodsNum() + goodsNum;
        GKUtils.setShoppingCartGoodsNum(shoppingCartGoodsNum);
        badge(true);
    }

    public static void decrementShoppingCartGoodsNum(Integer goodsNum) {
        // This method sets no lower bound: a count of 1 minus 2 is stored as -1.
        shoppingCartGoodsNum = getShoppingCartGoodsNum() - goodsNum;
        GKUtils.setShoppingCartGoodsNum(shoppingCartGoodsNum);
        badge(true);
    }


    // shopping cart goods
    //****************************************************************************
    private static Map<String, Integer> shoppingCartGoods;

    /**
     * Loaded from the store on first use. Later changes to the returned map stay only in memory
     * until saveShoppingCartGoods runs.
     */
    public static Map<String, Integer> getShoppingCartGoods() {
        if(shoppingCartGoods == null) {
            shoppingCartGoods = GKUtils.getShoppingCartGoods();
        }
        return shoppingCartGoods;
    }

    public static void saveShoppingCartGoods() {
        // Saves the cached map as it is, which is null if it was never loaded.
        GKUtils.saveShoppingCartGoods(shoppingCartGoods);
    }

    /**
     * Calls the getter so that a cart never loaded in this run is still read from the store and
     * cleared.
     */
    public static void removeAllGoodsFromShoppingCart() {
        // The stored cart is loaded first, so it is cleared even when this run never read it. Nothing
        // is saved when it is already empty.
        if(CollectionUtil.isNotEmpty(getShoppingCartGoods())) {
            shoppingCartGoods.clear();
            GKUtils.saveShoppingCartGoods(shoppingCartGoods);
        }
    }

    /**
     * Asks ActivityManager for at most one running task and takes the first, which is the task in
     * front. Returns null only when appContext is unset.
     */
    public static ActivityManager.RunningTaskInfo getRunningTaskInfo() {
        if(appContext != null){
            ActivityManager am = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
            return am.getRunningTasks(1).get(0);
        }
        return null;
    }

    /**
     * This accessor and the two that follow return null when there is no context; otherwise each
     * returns one part of the front task's top activity component.
     */
    public static String getShortClassName() {
        ActivityManager.RunningTaskInfo info = getRunningTaskInfo();
        return info == null ? null : info.topActivity.getShortClassName();
    }

    public static String getClassName() {
        ActivityManager.RunningTaskInfo info = getRunningTaskInfo();
        return info == null ? null : info.topActivity.getClassName();
    }

    public static String getPackageName() {
        ActivityManager.RunningTaskInfo info = getRunningTaskInfo();
        return info == null ? null : info.topActivity.getPackageName();
    }
}
