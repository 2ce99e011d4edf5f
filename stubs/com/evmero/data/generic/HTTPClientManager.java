// Stand-in for the absent com.evmero.data library: shared Apache HttpClient bound to the configured
// local address, plain GET/POST helpers and a per-URL call counter.
package com.evmero.data.generic;

import com.evmero.data.dto.generic.CallCounterData;
import com.evmero.data.generic.exceptions.PTHandledException;
import com.evmero.data.utils.Util;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HTTPClientManager {
	private static final Logger log = LogManager.getLogger(HTTPClientManager.class);

	private static final Map<String, CallCounterData> callsCounter = new ConcurrentHashMap<>();

	private static volatile CloseableHttpClient client = HttpClients.createSystem();

	/** Response with its body already read, so the connection is back in the pool. */
	@Getter
	@AllArgsConstructor
	public static class ResponseHolder {
		private final HttpResponse response;
		private final String body;
	}

	/**
	 * Replaces the shared client by one whose requests use the given timeout (seconds) for connect,
	 * pool wait and read, and leave from the given local address (null: chosen by the system).
	 */
	public static synchronized void resetClients(int timeoutSeconds, InetAddress localAddress) {
		int timeout = timeoutSeconds * 1000;
		RequestConfig config = RequestConfig.custom()
				.setLocalAddress(localAddress)
				.setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout)
				.build();
		CloseableHttpClient old = client;
		client = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(config).build();
		try {
			old.close();
		} catch (IOException e) {
			log.debug("Closing the previous http client failed", e);
		}
	}

	public static HttpClient getHttpClientInstance() {
		return client;
	}

	public static Map<String, CallCounterData> getCallsCounter() {
		return callsCounter;
	}

	/** GET with the given headers; returns the body, or throws PTHandledException on a status of 400 or more. */
	public static String getHttp(String url, List<NameValuePair> headers) throws IOException {
		ResponseHolder holder = execute(new HttpGet(url), headers);
		int status = holder.getResponse().getStatusLine().getStatusCode();
		if (status >= 400) {
			throw new PTHandledException(String.format("GET %s returned %d: %s", url, status, holder.getBody()));
		}
		return holder.getBody();
	}

	/** POST of the JSON object with the given headers; the caller checks the status. */
	public static ResponseHolder postHttpWithResponseJson(String url, JsonObject json, List<NameValuePair> headers) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
		return execute(post, headers);
	}

	private static ResponseHolder execute(HttpRequestBase request, List<NameValuePair> headers) throws IOException {
		for (NameValuePair header : headers) {
			request.setHeader(header.getName(), header.getValue());
		}
		HttpResponse response = client.execute(request);
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		countCall(request.getURI().getScheme() + "://" + request.getURI().getRawAuthority() + request.getURI().getRawPath(), response);
		return new ResponseHolder(response, body);
	}

	private static void countCall(String url, HttpResponse response) {
		CallCounterData data = callsCounter.computeIfAbsent(url, key -> {
			CallCounterData created = new CallCounterData();
			created.setUrl(key);
			return created;
		});
		synchronized (data) {
			data.setTotalCalls(data.getTotalCalls() + 1);
			data.setLastCallTime(Util.getDateTime());
			Header left = response.getFirstHeader("X-RateLimit-Remaining");
			if (left != null && left.getValue().matches("\\d+")) {
				data.setCallsLeft(Integer.parseInt(left.getValue()));
			}
		}
	}
}
