/*
 * Stand-in for the repository manager's plug-in API (the host cannot be had here): only the
 * members the Conan plug-in calls, and the getters the host stand-in reads back.
 */
package org.jalrenor.repomd;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class UploadContext {
	private final String path;
	private InputStream content;
	/** HTTP header names are case-insensitive. */
	private final Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public UploadContext(String path) {
		this.path = path;
	}

	public UploadContext content(InputStream content) {
		this.content = content;
		return this;
	}

	public UploadContext addRequestHeaders(Map<String, String> headers) {
		requestHeaders.putAll(headers);
		return this;
	}

	public String getPath() {
		return path;
	}

	public InputStream getContent() {
		return content;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}
}
