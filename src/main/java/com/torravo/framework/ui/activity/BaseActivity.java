/*
 * Activity base whose onCreate adds no behaviour beyond the platform's.
 */
package com.torravo.framework.ui.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 普通Activity的基类.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
