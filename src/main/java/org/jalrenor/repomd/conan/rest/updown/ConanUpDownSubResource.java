/*
 * Maps GET and PUT on any sub-path to download and upload on the injected handler, which builds
 * the response itself.
 */
package org.jalrenor.repomd.conan.rest.updown;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

public class ConanUpDownSubResource {

    private final ConanUpDownHandler conanUpDownHandler;

    public ConanUpDownSubResource( @Nonnull ConanUpDownHandler conanUpDownHandler ) {
        this.conanUpDownHandler = conanUpDownHandler;
    }


    /**
     * The ".+" pattern also matches slashes, so "zlib/1.0/u/c/export/conanfile.py" arrives as one
     * path string.
     */
    @Path("{path: .+}")
    @GET
    public Response download( @PathParam("path") String path ) {
        return conanUpDownHandler.download( path );
    }

    @Path("{path: .+}")
    @PUT
    public Response upload( @PathParam("path") String path, InputStream content ) {
        return conanUpDownHandler.upload( path, content );
    }

}
