/*
 * Root handler that answers every ping with an empty 200 OK; it holds no state beyond its logger.
 */
package org.jalrenor.repomd.conan.rest.root;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRootConanHandler implements ConanRootHandler {
    private final static Logger log = LoggerFactory.getLogger(LocalRootConanHandler.class);

    public LocalRootConanHandler() {
    }

    @Nonnull
    @Override
    public Response ping() {
        log.trace("Called ping");
        // No entity is set; only the status matters to callers.
        return Response.status(Response.Status.OK).build();
    }
}
