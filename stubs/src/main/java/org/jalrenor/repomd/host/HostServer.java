/*
 * Host stand-in: starts the repository manager's HTTP side, serving the Conan plug-in on
 * 127.0.0.1 with Jersey and the Jackson 1 JSON provider.
 */
package org.jalrenor.repomd.host;

import java.net.URI;

import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostServer {
	private static final Logger log = LoggerFactory.getLogger(HostServer.class);

	private HostServer() {
	}

	public static HttpServer start(int port, String user, String password, boolean checksumDeploySupported) {
		URI uri = URI.create("http://127.0.0.1:" + port + "/");
		ResourceConfig config = new ResourceConfig()
				.register(JacksonJsonProvider.class)
				.register(new HostResource(user, password, checksumDeploySupported));
		HttpServer server = JdkHttpServerFactory.createHttpServer(uri, config);
		log.info("Conan repository listening on {}v1", uri);
		return server;
	}

	public static void main(String[] args) {
		start(Integer.getInteger("conan.port", 9300),
				System.getProperty("conan.user", "admin"),
				System.getProperty("conan.password", "password"),
				Boolean.parseBoolean(System.getProperty("conan.checksumDeploy", "true")));
	}
}
