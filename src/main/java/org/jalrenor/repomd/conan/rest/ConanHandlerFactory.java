/*
 * Supplies one handler per Conan endpoint group; ConanMainSubResource calls the matching create
 * method each time the conans, files, users or root path is resolved.
 */
package org.jalrenor.repomd.conan.rest;

import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.root.ConanRootHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;
import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;

/**
 * Factory for conan handlers
 */
public interface ConanHandlerFactory {

    ConanHandler createConanHandler();

    ConanUsersHandler createConanUsersHandler();

    ConanUpDownHandler createConanUpDownHandler();

    ConanRootHandler createConanRootHandler();
}
