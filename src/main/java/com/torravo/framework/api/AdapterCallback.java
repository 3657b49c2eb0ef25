/*
 * Both Retrofit callback methods are empty here, so an anonymous subclass overrides only the one
 * it needs.
 */
package com.torravo.framework.api;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Retrofit回调的适配, 只覆盖需要的方法. 错误已由RemoteHelper.MyErrorHandler处理.
 */
public abstract class AdapterCallback<T> implements Callback<T> {

	@Override
	public void success(T t, Response response) {
	}

	@Override
	public void failure(RetrofitError error) {
	}
}
