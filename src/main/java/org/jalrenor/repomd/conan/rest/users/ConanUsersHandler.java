package org.jalrenor.repomd.conan.rest.users;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

/**
 * Answers the Conan users calls; implementations must never return null.
 */
public interface ConanUsersHandler {
    /**
     * ConanUsersSubResource passes each result straight to the version header decorator.
     */
    @Nonnull
    Response authenticate();

    @Nonnull
    Response checkCredentials();
}
