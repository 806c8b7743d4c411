/*
 * Starts one server for the whole class on a free port with checksum deploy enabled. It signs in
 * once with Basic credentials and keeps the response body as the bearer token that every write
 * sends. Requests go through one shared HTTP client to paths under /v1. Uploads follow the
 * client's two steps: ask upload_urls for a URL, then PUT to that URL's part under /v1. The
 * server's resource keeps one file store for its lifetime, so data uploaded in one test stays
 * visible to the others, and each test uses its own recipe names.
 */
package org.jalrenor.repomd.conan.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.ws.rs.WebApplicationException;

import com.sun.net.httpserver.HttpServer;
import org.jalrenor.repomd.conan.index.ConanMetadataParsersTest;
import org.jalrenor.repomd.conan.rest.conans.ConanSearch;
import org.jalrenor.repomd.host.HostServer;
import org.jalrenor.repomd.host.InMemoryRepo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the plug-in over HTTP as a Conan client does, through the host stand-in's server.
 */
public class ConanRestApiTest {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	/**
	 * Matches the credentials passed to startServer; the checksum test also reuses it against a
	 * second server, whose token set is separate.
	 */
	private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
	/**
	 * Minimal recipe whose author and license feed the author= and license= search terms; the
	 * download test also hashes its bytes.
	 */
	private static final String CONANFILE = "class Zlib(ConanFile):\n    author = \"Jean-loup\"\n    license = \"Zlib\"\n";
	private static HttpServer server;
	private static String token;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which send reads back through getAddress; the
		// final true enables checksum deploy.
		server = HostServer.start(0, "admin", "secret", true);
		// The whole body of the authenticate response is taken as the token.
		token = send("GET", "/users/authenticate", null, "Authorization", BASIC).body();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static HttpResponse<String> send(HttpServer target, String method, String path, String body, String... headers) throws Exception {
		// A null body is sent as an empty body, so GET and DELETE carry none.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + target.getAddress().getPort() + "/v1" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Only bodies that start like a JSON object get a JSON content type; file contents such as
		// conanfile text go out without one.
		if (body != null && body.startsWith("{")) {
			request.header("Content-Type", "application/json");
		}
		// headers takes alternating names and values, so callers always pass them in pairs.
		if (headers.length > 0) {
			request.headers(headers);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		return send(server, method, path, body, headers);
	}

	/** The part of a URL the server handed out that lies under /v1. */
	private static String pathOf(String url) {
		// Adding 3 keeps the slash after v1: a URL ending in /v1/files/x gives /files/x, which
		// send then prefixes with /v1 again.
		return url.substring(url.indexOf("/v1/") + 3);
	}

	/** Asks for the upload URL of one file, as the client does, and PUTs the content there. */
	private static HttpResponse<String> upload(String refPath, String file, String content) throws Exception {
		// The JSON body names the single file to upload, mapped to a size value.
		String urls = send("POST", "/conans/" + refPath + "/upload_urls", "{\"" + file + "\": 10}",
				"Authorization", "Bearer " + token).body();
		// The regex keeps a quoted value that starts with http; with one file requested, that is
		// the one upload URL.
		return send("PUT", pathOf(urls.replaceAll(".*\"(http[^\"]+)\".*", "$1")), content, "Authorization", "Bearer " + token);
	}

	private static void uploadRecipeAndPackage(String ref, String packageId, String os) throws Exception {
		assertEquals(201, upload(ref, "conanfile.py", CONANFILE).statusCode());
		// The replacement changes both os lines, in settings and in full_settings, so packages can
		// differ by operating system.
		String conaninfo = ConanMetadataParsersTest.CONANINFO.replace("os=Linux", "os=" + os);
		assertEquals(201, upload(ref + "/packages/" + packageId, "conaninfo.txt", conaninfo).statusCode());
	}

	@Test
	public void pingAnswersVersionHeadersAndClientCheck() throws Exception {
		HttpResponse<String> plain = send("GET", "/ping", null);
		assertEquals(200, plain.statusCode());
		assertEquals("0.16.0", plain.headers().firstValue("X-Conan-Server-Version").orElse(null));
		assertTrue(plain.headers().firstValue("X-Conan-Server-Capabilities").isPresent());
		assertFalse(plain.headers().firstValue("X-Conan-Client-Version-Check").isPresent());

		// Client versions below, equal to and above the server's 0.16.0 must map to deprecated,
		// current and server_outdated.
		String[][] checks = {{"0.15.2", "deprecated"}, {"0.16.0", "current"}, {"1.66.0", "server_outdated"}};
		for (String[] check : checks) {
			assertEquals(check[1], send("GET", "/ping", null, "X-Conan-Client-Version", check[0])
					.headers().firstValue("X-Conan-Client-Version-Check").orElse(null));
		}
	}

	@Test
	public void signInIssuesTokenThatChecksCredentials() throws Exception {
		// check_credentials must answer with the signed-in user name as its body.
		HttpResponse<String> check = send("GET", "/users/check_credentials", null, "Authorization", "Bearer " + token);
		assertEquals(200, check.statusCode());
		assertEquals("admin", check.body());

		String wrong = "Basic " + Base64.getEncoder().encodeToString("admin:nope".getBytes(StandardCharsets.UTF_8));
		// A wrong password and a token the server never issued must both be refused with 401.
		assertEquals(401, send("GET", "/users/authenticate", null, "Authorization", wrong).statusCode());
		assertEquals(401, send("GET", "/users/check_credentials", null, "Authorization", "Bearer forged").statusCode());
	}

	@Test
	public void uploadIndexesRecipeAndPackage() throws Exception {
		uploadRecipeAndPackage("bzip2/1.0.8/demo/stable", "p1", "Linux");

		assertEquals("{\"results\":[\"bzip2/1.0.8@demo/stable\"]}",
				send("GET", "/conans/search?q=bzip2*%20AND%20author=Jean*%20AND%20license=Zlib", null).body());
		// Package search filters on a settings value, and its JSON object is keyed by package id.
		String packages = send("GET", "/conans/bzip2/1.0.8/demo/stable/search?q=os=Linux", null).body();
		assertTrue(packages, packages.startsWith("{\"p1\":"));
	}

	@Test
	public void downloadServesDigestSnapshotUrlsAndBytes() throws Exception {
		String ref = "/conans/lz4/1.9.4/demo/stable";
		uploadRecipeAndPackage("lz4/1.9.4/demo/stable", "p1", "Linux");
		// Only the recipe gets a manifest; package p1 gets none, and the last assertion expects
		// 404 for the package digest.
		assertEquals(201, upload("lz4/1.9.4/demo/stable", "conanmanifest.txt", "1700000000\n").statusCode());

		assertTrue(send("GET", ref + "/digest", null).body().contains("/v1/files/lz4/1.9.4/demo/stable/export/conanmanifest.txt"));
		// The recipe listing maps each file name to the MD5 hex of its bytes, computed here over
		// CONANFILE.
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(CONANFILE.getBytes(StandardCharsets.UTF_8)));
		assertTrue(send("GET", ref, null).body().contains("\"conanfile.py\":\"" + md5 + "\""));
		String urls = send("GET", ref + "/download_urls", null).body();
		// Pulls the conanfile.py URL out of the download_urls JSON, so that fetching it can be
		// compared byte for byte.
		String url = urls.replaceAll(".*\"conanfile.py\":\"([^\"]+)\".*", "$1");
		assertEquals(CONANFILE, send("GET", pathOf(url), null).body());
		assertTrue(send("GET", ref + "/packages/p1/download_urls", null).body().contains("package/p1/conaninfo.txt"));
		assertEquals(404, send("GET", ref + "/packages/p1/digest", null).statusCode());
	}

	@Test
	public void searchRecipesByPatternAndReference() throws Exception {
		uploadRecipeAndPackage("openssl/3.0.0/demo/stable", "p1", "Linux");
		uploadRecipeAndPackage("openssl/1.1.1/demo/testing", "p1", "Linux");

		// The expected order lists 1.1.1 before 3.0.0, and both channels match a bare name glob.
		assertEquals("{\"results\":[\"openssl/1.1.1@demo/testing\",\"openssl/3.0.0@demo/stable\"]}",
				send("GET", "/conans/search?q=openssl*", null).body());
		// A pattern with a user part but no channel still selects only the 3.x version.
		assertEquals("{\"results\":[\"openssl/3.0.0@demo/stable\"]}",
				send("GET", "/conans/search?q=openssl/3*@demo", null).body());
		// An exact reference that does not exist gives an empty result list, not an error status.
		assertEquals("{\"results\":[]}", send("GET", "/conans/search?q=openssl/9.9@demo/stable", null).body());

		uploadRecipeAndPackage("android-ndk/r26/demo/stable", "p1", "Linux");
		// Checks that a name containing a hyphen is found by a prefix glob.
		assertEquals("{\"results\":[\"android-ndk/r26@demo/stable\"]}", send("GET", "/conans/search?q=android*", null).body());
	}

	@Test
	public void searchPackagesAnswersPackageMetadata() throws Exception {
		uploadRecipeAndPackage("zstd/1.5.5/demo/stable", "linux", "Linux");
		uploadRecipeAndPackage("zstd/1.5.5/demo/stable", "windows", "Windows");

		// Only the linux package passes both terms. Its entry carries settings from the settings
		// section (not full_settings, so no compiler) and options without zlib:shared. Its
		// requires come from full_requires.
		assertEquals("{\"linux\":{\"settings\":{\"os\":\"Linux\",\"arch\":\"x86_64\"},\"options\":{\"shared\":\"False\"},"
						+ "\"requires\":[\"zlib/1.2.13@demo/stable:abc123\"],\"recipe_hash\":\"858417f9c2cd6cc93b997876348af47e\"}}",
				send("GET", "/conans/zstd/1.5.5/demo/stable/search?q=os=Linux%20AND%20arch=x86_64", null).body());
		// With no query both packages come back, so counting recipe_hash occurrences counts
		// packages.
		assertEquals(2, send("GET", "/conans/zstd/1.5.5/demo/stable/search", null).body().split("recipe_hash").length - 1);
	}

	@Test
	public void removeDeletesFilesPackagesAndRecipe() throws Exception {
		String ref = "/conans/xz/5.4.0/demo/stable";
		uploadRecipeAndPackage("xz/5.4.0/demo/stable", "p1", "Linux");
		uploadRecipeAndPackage("xz/5.4.0/demo/stable", "p2", "Linux");
		String auth = "Bearer " + token;

		// Each step removes more and checks what is left: p2's only file, then package p1, then
		// the recipe file. Every listing then answers with an empty object.
		assertEquals(200, send("POST", ref + "/packages/p2/remove_files", "{\"files\": [\"conaninfo.txt\"]}", "Authorization", auth).statusCode());
		assertEquals("{}", send("GET", ref + "/packages/p2", null).body());
		assertEquals(200, send("POST", ref + "/packages/delete", "{\"package_ids\": [\"p1\"]}", "Authorization", auth).statusCode());
		assertEquals("{}", send("GET", ref + "/search", null).body());
		assertEquals(200, send("POST", ref + "/remove_files", "{\"files\": [\"conanfile.py\"]}", "Authorization", auth).statusCode());
		assertEquals("{}", send("GET", ref, null).body());

		// After a fresh upload, DELETE on the reference must remove it completely, so a later
		// package search answers 404, as it does for an unknown recipe.
		uploadRecipeAndPackage("xz/5.4.0/demo/stable", "p1", "Linux");
		assertEquals(200, send("DELETE", ref, null, "Authorization", auth).statusCode());
		assertEquals(404, send("GET", ref + "/search", null).statusCode());
	}

	@Test
	public void checksumDeployCopiesKnownContentOnly() throws Exception {
		String content = "class Known(ConanFile):\n    author = \"someone\"\n";
		// The content is first uploaded normally, so a stored file with this SHA-1 exists for the
		// deploy to copy.
		assertEquals(201, upload("known/1.0/demo/stable", "conanfile.py", content).statusCode());
		String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8)));
		String[] deploy = {"Authorization", "Bearer " + token, "X-Checksum-Deploy", "true", "X-Checksum-Sha1", sha1};

		// With X-Checksum-Deploy true and a known SHA-1, a PUT without a body creates copy/1.0
		// from the stored bytes. The copy is indexed like an ordinary upload, so the author search
		// finds it.
		assertEquals(201, send("PUT", "/files/copy/1.0/demo/stable/export/conanfile.py", null, deploy).statusCode());
		assertEquals("{\"results\":[\"copy/1.0@demo/stable\"]}", send("GET", "/conans/search?q=copy*%20AND%20author=someone", null).body());
		deploy[5] = "0000000000000000000000000000000000000000";
		assertEquals(404, send("PUT", "/files/unknown/1.0/demo/stable/export/conanfile.py", null, deploy).statusCode());

		// The second server has checksum deploy turned off and its own token set, so Basic
		// credentials replace the bearer token. The plug-in must refuse with 404 and its own
		// message.
		HttpServer off = HostServer.start(0, "admin", "secret", false);
		deploy[1] = BASIC;
		try {
			HttpResponse<String> refused = send(off, "PUT", "/files/copy/1.0/demo/stable/export/conanfile.py", null, deploy);
			assertEquals(404, refused.statusCode());
			assertEquals("Checksum deploy is not supported", refused.body());
		} finally {
			// Runs even when an assertion fails, so the extra server does not outlive the test.
			off.stop(0);
		}
	}

	@Test
	public void writesNeedSignInAndValidNames() throws Exception {
		// Without an Authorization header, both a direct PUT and an upload_urls request must get
		// 403.
		assertEquals(403, send("PUT", "/files/a/1.0/demo/stable/export/conanfile.py", CONANFILE).statusCode());
		assertEquals(403, send("POST", "/conans/a/1.0/demo/stable/upload_urls", "{\"conanfile.py\": 1}").statusCode());
		// A file name containing a space, and one with a parent-directory part, are refused with
		// 400 even when signed in.
		assertEquals(400, upload("a/1.0/demo/stable", "con file.py", CONANFILE).statusCode());
		assertEquals(400, send("POST", "/conans/a/1.0/demo/stable/upload_urls", "{\"../conanfile.py\": 1}",
				"Authorization", "Bearer " + token).statusCode());
	}

	@Test
	public void searchRejectsMissingRecipeAndUnknownKey() throws Exception {
		HttpResponse<String> missing = send("GET", "/conans/missing/1.0/demo/stable/search", null);
		assertEquals(404, missing.statusCode());
		// The 404 for a missing recipe must still carry the server version header.
		assertTrue(missing.headers().firstValue("X-Conan-Server-Version").isPresent());
		// An unknown search key must give 400.
		assertEquals(400, send("GET", "/conans/search?q=colour=red", null).statusCode());

		// Calls the search directly on a repository that reports every path as existing but
		// unreadable; it must throw with status 404, the same as for a missing recipe, rather than
		// reveal the recipe.
		ConanSearch unreadable = new ConanSearch(new InMemoryRepo("conan", new InMemoryRepo.Store(), null, false) {
			@Override
			public boolean canRead(String path) {
				return false;
			}

			@Override
			public boolean exists(String path) {
				return true;
			}
		});
		WebApplicationException hidden = assertThrows(WebApplicationException.class,
				() -> unreadable.searchPackages("zlib", "1.2.13", "demo", "stable", null));
		assertEquals(404, hidden.getResponse().getStatus());
	}
}
