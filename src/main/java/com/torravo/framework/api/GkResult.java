package com.torravo.framework.api;

/**
 * 请求结果回调. 两个方法都有缺省实现, 子类只覆盖需要的一个.
 */
public class GkResult<T> {

	/**
	 * @param data 结果数据, 可能为null
	 * @param requestUrl 请求地址 (图片地址的基准), 或""
	 */
	public void success(T data, String requestUrl) {
	}

	/**
	 * 缺省不做处理: 调用方在此之前已提示过错误.
	 */
	public void failure(String msg) {
	}
}
