/*
 * Builds the RestTemplate bean used for outgoing REST calls, backed by an Apache HttpClient 5
 * client with a pooling connection manager. The pool's total size, its per-route limit and the
 * connect timeout come from three string properties, which are parsed as integers when the bean is
 * created. HTTPS connections use the JVM's default SSLContext, so certificate checks rely on the
 * platform's default trust material.
 */
package com.obdalix.fxretailhub.config;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RESTConfiguration {

	/**
	 * Whole seconds; it bounds only the connect phase of a request.
	 */
	@Value("${ccilfx.hub.rest.connectiontimeout}")
	private String connectionTimeout;
	/**
	 * Cap on open connections across all hosts.
	 */
	@Value("${ccilfx.hub.rest.maxconnectionpool}")
	private String maxConnectionPool;
	/**
	 * Cap per host route: with a pool of 20 and a value of 5, at most 5 connections to the PI host
	 * are open at once.
	 */
	@Value("${ccilfx.hub.rest.maxparallelconnection}")
	private String maxParallelConnection;

	@Bean
	@Qualifier("RESTTemplate")
	@SneakyThrows
	public RestTemplate createRestTemplate() {
		/* Platform default trust material */
		SSLContext sslContext = SSLContext.getDefault();
		SSLConnectionSocketFactory connectionSocketFactory = new SSLConnectionSocketFactory(sslContext);

		final PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
				.setSSLSocketFactory(connectionSocketFactory).build();
		// Non-numeric or missing values throw NumberFormatException here and stop bean creation.
		connectionManager.setMaxTotal(Integer.parseInt(maxConnectionPool));
		connectionManager.setDefaultMaxPerRoute(Integer.parseInt(maxParallelConnection));

		// Only the connect timeout is set; response and connection-request timeouts stay at the
		// client's defaults.
		final RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(Timeout.ofSeconds(Integer.parseInt(connectionTimeout))).build();

		final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connectionManager)
				.setDefaultRequestConfig(requestConfig).build();

		HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);

		return new RestTemplate(factory);
	}
}
