// Stand-in for xUtils 2's request handle (the app ignores it).
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
