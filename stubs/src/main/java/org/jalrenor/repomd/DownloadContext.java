/*
 * Stand-in for the repository manager's plug-in API (the host cannot be had here): only the
 * members the Conan plug-in calls, and the getters the host stand-in reads back.
 */
package org.jalrenor.repomd;

import java.util.Map;

public class DownloadContext {
	private final String path;

	/** The request headers are not read by the stand-in; the plug-in passes null. */
	public DownloadContext(String path, Map<String, String> requestHeaders) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
