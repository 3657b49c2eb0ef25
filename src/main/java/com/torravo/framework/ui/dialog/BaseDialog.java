/*
 * Dialog subclass that only adds title-bar removal at creation and an overridable no-op hook.
 */
package com.torravo.framework.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * 无标题栏的对话框基类. positive()是确定按钮在关闭对话框前调用的钩子.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested here so it comes before any setContentView a subclass makes after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * 确定时调用, 缺省不做处理.
	 */
	public void positive() {
	}
}
