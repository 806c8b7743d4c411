/*
 * Stand-in for the repository manager's plug-in API (the host cannot be had here): only the
 * members the Conan plug-in calls, and the getters the host stand-in reads back.
 */
package org.jalrenor.repomd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.Response;

public interface Repo<W extends WorkContext> {
	String getId();

	W getWorkContext();

	boolean canRead(String path);

	boolean canWrite(String path);

	boolean exists(String path);

	InputStream read(String path) throws IOException;

	Response upload(UploadContext context);

	Response download(DownloadContext context);

	void delete(String path);

	void setAttribute(String path, String key, Object value);

	void setAttributes(String path, String key, Object[] values);

	Object getAttribute(String path, String key);

	Iterable<Artifact> findArtifacts(Map<String, String> properties);

	Iterable<Artifact> findArtifacts(String path, String pattern);
}
