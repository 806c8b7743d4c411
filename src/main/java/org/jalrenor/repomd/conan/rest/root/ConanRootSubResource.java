/*
 * Exposes a GET "ping" endpoint that forwards to a ConanRootHandler, with the call routed through
 * the version decorator.
 */
package org.jalrenor.repomd.conan.rest.root;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

public class ConanRootSubResource {

    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;
    private final ConanRootHandler rootHandler;

    public ConanRootSubResource(@Nonnull ConanRootHandler rootHandler,
            @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.rootHandler = rootHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @Path("ping")
    @GET
    public Response ping() {
        // The handler call is passed as a method reference, so the decorator decides when ping
        // runs and builds the returned response around it.
        return versionResponseDecorator.handle(rootHandler::ping);
    }
}
