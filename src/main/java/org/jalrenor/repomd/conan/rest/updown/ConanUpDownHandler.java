/*
 * Contract for storing and fetching artifact files addressed by repository-relative path.
 */
package org.jalrenor.repomd.conan.rest.updown;

import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public interface ConanUpDownHandler {

    @Nonnull
    Response upload( @Nonnull String path, @Nonnull InputStream content );

    @Nonnull
    Response download( @Nonnull String path );
}
