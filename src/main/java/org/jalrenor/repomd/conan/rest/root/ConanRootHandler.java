/*
 * Contract for answering a ping request with an HTTP response.
 */
package org.jalrenor.repomd.conan.rest.root;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public interface ConanRootHandler {
    @Nonnull
    Response ping();
}
