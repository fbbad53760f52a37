/*
 * Extends the GET request type with a map of form parameters, each name mapped to all its values,
 * and a character encoding that starts as UTF-8.
 */
package com.cydetia.webutil.esri;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WFESRIGisServicePost extends WFESRIGisServiceGet {

	/**
	 * Calling setParameter with a name already present replaces its whole value array. setPostData
	 * swaps in the caller's map, so later setParameter calls write into that map.
	 */
	private Map<String, String[]> postData = new HashMap<String, String[]>();
	private String encoding = StandardCharsets.UTF_8.name();

	public WFESRIGisServicePost(String url) {
		super(url);
	}

	public Map<String, String[]> getPostData() {
		return postData;
	}

	public void setPostData(Map<String, String[]> postData) {
		this.postData = postData;
	}

	public void setParameter(String name, String[] value) {
		postData.put(name, value);
	}

	public String[] getParameter(String name) {
		return postData.get(name);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
}
