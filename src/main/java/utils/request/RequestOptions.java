/*
 * Holds a request's name, tag, position index, retry count, run flags and a parameter map. Both
 * constructors create an empty map that addParam fills.
 */
package utils.request;

import java.util.HashMap;
import java.util.Map;

public class RequestOptions {
	private String name;
	/**
	 * The initializer applies in both constructors, so index stays -1 until setIndex changes it.
	 */
	private int index = -1;
	private String tag;
	private int retryCount;
	private boolean running;
	private boolean cancelled;
	private Map<String, Object> params;

	public RequestOptions() {
		// The no-argument form leaves name null and keeps retryCount, running and cancelled at
		// their Java defaults of 0 and false.
		this.params = new HashMap<String, Object>();
	}

	/**
	 * 创建对象,并设置请求名称。
	 * 
	 * @param name
	 *            请求名称
	 */
	public RequestOptions(String name) {
		this.name = name;
		this.retryCount = 0;
		this.cancelled = false;
		this.running = false;
		this.params = new HashMap<String, Object>();
	}

	/**
	 * 获取请求标签
	 * 
	 * @return
	 */
	public String getTag() {
		return tag;
	}

	/* *****************************
	 * Setting functions.
	 * *****************************
	 */
	/**
	 * 设置请求位置，默认为-1。
	 * 
	 * @param index
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * 设置请求标签
	 * 
	 * @param tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * 添加参数对
	 * 
	 * @param key
	 * @param value
	 */
	public void addParam(String key, String value) {
		if (this.params != null)
			this.params.put(key, value);
	}
}
