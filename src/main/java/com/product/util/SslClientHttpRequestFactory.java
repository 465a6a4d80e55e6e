/*
 * Lets Spring's simple request factory give each https connection a socket factory from a freshly
 * initialized TLS context; plain http connections pass through unchanged before the parent's usual
 * preparation.
 */
package com.product.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 支持 http 与 https 的请求工厂；https 连接使用 TLS 上下文（JVM 默认的证书库）
 */
public class SslClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

	@Override
	protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
		if (connection instanceof HttpsURLConnection) {
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Null key managers, trust managers and random source select the JVM defaults, so
				// the default trust store decides which servers are accepted; a new context is
				// built per connection.
				sslContext.init(null, null, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			} catch (GeneralSecurityException e) {
				// Wrapped because prepareConnection may only throw IOException.
				throw new IOException(e);
			}
		}
		super.prepareConnection(connection, httpMethod);
	}
}
