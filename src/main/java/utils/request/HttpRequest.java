/*
 * Holds a request's URL, priority, timeout, headers and parameters, and hands the parameters to
 * HttpUtil for encoding.
 */
package utils.request;

import java.util.HashMap;
import java.util.Map;

import utils.network.HttpUtil;

public class HttpRequest {
	
	private String url;
	private int priority; // 请求优先级
	private int timeout;

	private Map<String, String> headers;
	private Map<String, String> params;

	/**
	 * 设置请求URL地址
	 * 
	 * @param url
	 */
	public HttpRequest(String url) {
		this.url = url;
		this.priority = -1;
		this.timeout = -1;
		this.headers = new HashMap<String, String>();
	}

	/**
	 * 设置请求URL地址
	 * 
	 * @param url
	 * @param params
	 */
	public HttpRequest(String url, Map<String, String> params) {
		this.url = url;
		this.params = params;
		this.priority = -1;
		this.timeout = -1;
		this.headers = new HashMap<String, String>();
	}

	public String getUrl() {
		return url;
	}

	public int getPriority() {
		return priority;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getEncodedParams() {
		// With the one-argument constructor, params stays null, and that null is what gets passed
		// to HttpUtil.
		return HttpUtil.joinParasWithEncodedValue(params);
	}

	public Map<String, String> getHeaders() {
		// Returns the live map, so headers a caller puts into it become part of this request.
		return headers;
	}
}
