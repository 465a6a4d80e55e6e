package com.product.util;

/**
 * HTTP 请求的回调，RestBaseUtils 的 onHttpPost/onHttpGet/onHttpRequest 以它为参数类型
 */
public interface RestCallback {
}
