/*
 * Application entry point that initialises the shared runtime context, the Baidu map SDK and a
 * crash handler whose error reports are built by RuntimeContext.
 */
package com.torravo.jpcf.goldkitchen;

import com.baidu.mapapi.SDKInitializer;
import com.torravo.framework.CrashHandler;
import com.torravo.framework.JtbApplication;

import java.util.Map;

public class GkApplication extends JtbApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the crash handler is registered, because the handler's log builder calls
        // back into RuntimeContext.
        RuntimeContext.init(this);
        // 初始化百度地图SDK
        SDKInitializer.initialize(getApplicationContext());

        CrashHandler.getInstance().init(this, new CrashHandler.LogInfoBuilder() {
            @Override
            public Map<String, String> buildErrorLogInfo(String url,
                                                         String params, String stackTraceString) {
                return RuntimeContext.buildErrorLogInfo(url, params, stackTraceString);
            }
        });

    }
}
