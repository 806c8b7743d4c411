/*
 * Exposes the sign-in endpoints authenticate and check_credentials as GET calls. Each one hands a
 * method reference of the matching users-handler call to the version-header decorator and returns
 * the decorator's response. Both collaborators are set once in the constructor and kept final.
 */
package org.jalrenor.repomd.conan.rest.users;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

/**
 * Serves the sign-in endpoints and passes the handler's responses through the version header
 * decorator.
 */
public class ConanUsersSubResource {

    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;
    private final ConanUsersHandler usersHandler;

    public ConanUsersSubResource(@Nonnull ConanUsersHandler usersHandler,
            @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.usersHandler = usersHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @Path("authenticate")
    @GET
    public Response authenticate() {
        // The reference is not evaluated here; the handler method runs only when the decorator's
        // handle invokes it.
        return versionResponseDecorator.handle(usersHandler::authenticate);
    }

    @Path("check_credentials")
    @GET
    public Response checkCredentials() {
        return versionResponseDecorator.handle(usersHandler::checkCredentials);
    }
}
