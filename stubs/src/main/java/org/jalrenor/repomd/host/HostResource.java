/*
 * Host stand-in: the repository manager's JAX-RS root, which mounts the Conan plug-in at /v1 for
 * one local repository.
 */
package org.jalrenor.repomd.host;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.jalrenor.repomd.conan.rest.ConanMainSubResource;

@Path("/")
public class HostResource {
	private final InMemoryRepo.Store store = new InMemoryRepo.Store();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final String user;
	private final String password;
	private final boolean checksumDeploySupported;

	public HostResource(String user, String password, boolean checksumDeploySupported) {
		this.user = user;
		this.password = password;
		this.checksumDeploySupported = checksumDeploySupported;
	}

	@Path("v1")
	public ConanMainSubResource v1(@Context UriInfo uriInfo, @Context HttpHeaders requestHeaders) {
		String baseUrl = uriInfo.getBaseUri().toString().replaceAll("/$", "");
		HostWorkContext context = new HostWorkContext(baseUrl, store::md5, checksumDeploySupported);
		SignInHandler signIn = new SignInHandler(user, password, tokens, requestHeaders);
		InMemoryRepo repo = new InMemoryRepo("conan-local", store, context, signIn.isSignedIn());
		return new ConanMainSubResource(new HostHandlerFactory(repo, requestHeaders, signIn), requestHeaders);
	}
}
