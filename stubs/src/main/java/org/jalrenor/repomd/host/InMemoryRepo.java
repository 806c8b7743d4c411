/*
 * Host stand-in: the repository manager's storage, kept in memory. Files are bytes by path and
 * attributes are values by path and key; one instance is one request's view of the shared store.
 */
package org.jalrenor.repomd.host;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.conan.common.ConanWorkContext;

public class InMemoryRepo implements Repo<ConanWorkContext> {

	/** Files and attributes shared by every request. */
	public static class Store {
		final SortedMap<String, byte[]> files = new ConcurrentSkipListMap<>();
		final Map<String, Map<String, List<Object>>> attributes = new ConcurrentHashMap<>();

		String md5(Artifact artifact) {
			return hex("MD5", files.get(artifact.getPath()));
		}
	}

	private final String id;
	private final Store store;
	private final ConanWorkContext context;
	private final boolean signedIn;

	public InMemoryRepo(String id, Store store, ConanWorkContext context, boolean signedIn) {
		this.id = id;
		this.store = store;
		this.context = context;
		this.signedIn = signedIn;
	}

	static String hex(String algorithm, byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** '*' matches any run of characters and '?' one character; everything else is literal. */
	private static Pattern glob(String glob) {
		return Pattern.compile(Pattern.quote(glob).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
	}

	private SortedMap<String, byte[]> filesUnder(String path) {
		return store.files.subMap(path + "/", path + "/" + Character.MAX_VALUE);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ConanWorkContext getWorkContext() {
		return context;
	}

	@Override
	public boolean canRead(String path) {
		return true;
	}

	@Override
	public boolean canWrite(String path) {
		return signedIn;
	}

	@Override
	public boolean exists(String path) {
		return store.files.containsKey(path) || !filesUnder(path).isEmpty();
	}

	@Override
	public InputStream read(String path) throws IOException {
		byte[] bytes = store.files.get(path);
		if (bytes == null) {
			throw new FileNotFoundException(path);
		}
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public Response upload(UploadContext context) {
		Map<String, String> headers = context.getRequestHeaders();
		byte[] content;
		if ("true".equalsIgnoreCase(headers.get("X-Checksum-Deploy"))) {
			String sha1 = headers.get("X-Checksum-Sha1");
			content = store.files.values().stream()
					.filter(bytes -> hex("SHA-1", bytes).equalsIgnoreCase(sha1)).findFirst().orElse(null);
			if (content == null) {
				return Response.status(Response.Status.NOT_FOUND).entity("No stored content has SHA-1 " + sha1).build();
			}
		} else {
			try {
				content = IOUtils.toByteArray(context.getContent());
			} catch (IOException e) {
				return Response.serverError().entity(e.getMessage()).build();
			}
		}
		store.files.put(context.getPath(), content);
		return Response.status(Response.Status.CREATED).build();
	}

	@Override
	public Response download(DownloadContext context) {
		byte[] bytes = store.files.get(context.getPath());
		if (bytes == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(bytes, MediaType.APPLICATION_OCTET_STREAM_TYPE).build();
	}

	@Override
	public void delete(String path) {
		store.files.remove(path);
		filesUnder(path).clear();
		store.attributes.keySet().removeIf(key -> key.equals(path) || key.startsWith(path + "/"));
	}

	@Override
	public void setAttribute(String path, String key, Object value) {
		setAttributes(path, key, new Object[]{value});
	}

	@Override
	public void setAttributes(String path, String key, Object[] values) {
		store.attributes.computeIfAbsent(path, p -> new ConcurrentHashMap<>()).put(key, Arrays.asList(values));
	}

	@Override
	public Object getAttribute(String path, String key) {
		List<Object> values = store.attributes.getOrDefault(path, Map.of()).get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	@Override
	public Iterable<Artifact> findArtifacts(Map<String, String> properties) {
		Map<String, Pattern> patterns = new HashMap<>();
		properties.forEach((key, value) -> patterns.put(key, glob(value)));
		List<Artifact> result = new ArrayList<>();
		store.attributes.forEach((path, attributes) -> {
			boolean matches = patterns.entrySet().stream().allMatch(pattern ->
					attributes.getOrDefault(pattern.getKey(), List.of()).stream()
							.anyMatch(value -> pattern.getValue().matcher(String.valueOf(value)).matches()));
			if (matches) {
				result.add(() -> path);
			}
		});
		return result;
	}

	@Override
	public Iterable<Artifact> findArtifacts(String path, String pattern) {
		Pattern glob = glob(pattern);
		List<Artifact> result = new ArrayList<>();
		for (String file : filesUnder(path).keySet()) {
			if (glob.matcher(file.substring(path.length() + 1)).matches()) {
				result.add(() -> file);
			}
		}
		return result;
	}
}
