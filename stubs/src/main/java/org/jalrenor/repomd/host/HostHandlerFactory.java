/*
 * Host stand-in: the repository manager's handler factory for a local Conan repository.
 */
package org.jalrenor.repomd.host;

import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.rest.ConanHandlerFactory;
import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.conans.LocalConanHandler;
import org.jalrenor.repomd.conan.rest.root.ConanRootHandler;
import org.jalrenor.repomd.conan.rest.root.LocalRootConanHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;
import org.jalrenor.repomd.conan.rest.updown.LocalUpDownConanHandler;
import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;

public class HostHandlerFactory implements ConanHandlerFactory {
	private final Repo<ConanWorkContext> repo;
	private final HttpHeaders requestHeaders;
	private final ConanUsersHandler usersHandler;

	public HostHandlerFactory(Repo<ConanWorkContext> repo, HttpHeaders requestHeaders, ConanUsersHandler usersHandler) {
		this.repo = repo;
		this.requestHeaders = requestHeaders;
		this.usersHandler = usersHandler;
	}

	@Override
	public ConanHandler createConanHandler() {
		return new LocalConanHandler(repo);
	}

	@Override
	public ConanUsersHandler createConanUsersHandler() {
		return usersHandler;
	}

	@Override
	public ConanUpDownHandler createConanUpDownHandler() {
		return new LocalUpDownConanHandler(repo, requestHeaders);
	}

	@Override
	public ConanRootHandler createConanRootHandler() {
		return new LocalRootConanHandler();
	}
}
