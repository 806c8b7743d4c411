/*
 * Host stand-in for the repository manager's sign-in service: one configured user, checked with
 * Basic credentials, and tokens it issued itself, kept in memory.
 */
package org.jalrenor.repomd.host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;

public class SignInHandler implements ConanUsersHandler {
	private final String user;
	private final String password;
	private final Set<String> tokens;
	private final String authorization;

	public SignInHandler(String user, String password, Set<String> tokens, HttpHeaders requestHeaders) {
		this.user = user;
		this.password = password;
		this.tokens = tokens;
		this.authorization = requestHeaders.getHeaderString(HttpHeaders.AUTHORIZATION);
	}

	private boolean hasCredentials() {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		try {
			byte[] decoded = Base64.getDecoder().decode(authorization.substring(6).trim());
			return new String(decoded, StandardCharsets.UTF_8).equals(user + ":" + password);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public boolean isSignedIn() {
		if (authorization != null && authorization.startsWith("Bearer ")) {
			return tokens.contains(authorization.substring(7).trim());
		}
		return hasCredentials();
	}

	@Nonnull
	@Override
	public Response authenticate() {
		if (!hasCredentials()) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return Response.ok(token, MediaType.TEXT_PLAIN_TYPE).build();
	}

	@Nonnull
	@Override
	public Response checkCredentials() {
		if (!isSignedIn()) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		return Response.ok(user, MediaType.TEXT_PLAIN_TYPE).build();
	}
}
