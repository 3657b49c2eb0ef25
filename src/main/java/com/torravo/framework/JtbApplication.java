/*
 * Application base class whose onCreate only defers to the platform; exit ends the app by killing
 * its own process outright.
 */
package com.torravo.framework;

import android.app.Application;

/**
 * 框架的Application基类.
 */
public class JtbApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 退出应用: 结束本进程.
	 */
	public void exit() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
