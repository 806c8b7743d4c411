/*
 * Resolves the top-level Conan paths conans, files, users and the root to sub-resources, each
 * built around a handler taken from the factory when that path is matched.
 */
package org.jalrenor.repomd.conan.rest;

import javax.annotation.Nonnull;
import javax.ws.rs.Path;
import javax.ws.rs.core.HttpHeaders;

import org.jalrenor.repomd.conan.rest.conans.ConanHandler;
import org.jalrenor.repomd.conan.rest.conans.ConanSubResource;
import org.jalrenor.repomd.conan.rest.root.ConanRootHandler;
import org.jalrenor.repomd.conan.rest.root.ConanRootSubResource;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownHandler;
import org.jalrenor.repomd.conan.rest.updown.ConanUpDownSubResource;
import org.jalrenor.repomd.conan.rest.users.ConanUsersHandler;
import org.jalrenor.repomd.conan.rest.users.ConanUsersSubResource;

@SuppressWarnings("squid:S1192")
public class ConanMainSubResource {

    private final ConanHandlerFactory handlerFactory;
    /**
     * Built once per instance from the request headers and handed to the conans, users and root
     * sub-resources, so all of them check the same client version header.
     */
    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;

    public ConanMainSubResource(@Nonnull ConanHandlerFactory handlerFactory, @Nonnull HttpHeaders requestHeaders) {
        this.handlerFactory = handlerFactory;
        // The decorator only keeps the headers object; the client version is read later, each time
        // a decorated call runs.
        versionResponseDecorator = new ConanVersionHeadersResponseDecorator(requestHeaders);
    }

    @Path("conans")
    public ConanSubResource handleConan() {
        ConanHandler conanHandler = handlerFactory.createConanHandler();
        return new ConanSubResource(conanHandler, versionResponseDecorator);
    }

    /**
     * The files sub-resource receives no decorator, so its responses get no Conan version headers
     * from here.
     */
    @Path("files")
    public ConanUpDownSubResource handleUpdown() {
        ConanUpDownHandler conanUpDownHandler = handlerFactory.createConanUpDownHandler();
        return new ConanUpDownSubResource(conanUpDownHandler);
    }


    @Path("users")
    public ConanUsersSubResource handleUsers() {
        ConanUsersHandler conanUsersHandler = handlerFactory.createConanUsersHandler();
        return new ConanUsersSubResource(conanUsersHandler, versionResponseDecorator);
    }

    @Path("/")
    public ConanRootSubResource handleRoot() {
        ConanRootHandler conanRootHandler = handlerFactory.createConanRootHandler();
        return new ConanRootSubResource(conanRootHandler, versionResponseDecorator);
    }

}
