/*
 * Declares the operations behind the Conan conans routes, each returning a complete JAX-RS
 * Response that ConanSubResource passes on, some of them through the version decorator. A recipe
 * is addressed by package name, version, user and channel; methods with an extra id address one
 * binary package of that recipe.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

public interface ConanHandler {

    @Nonnull Response getRecipeManifest(@Nonnull String packageName, @Nonnull String version,
                           @Nonnull String user, @Nonnull String channel);

    @Nonnull Response getBinaryManifest(@Nonnull String packageName, @Nonnull String version,
                           @Nonnull String user, @Nonnull String channel, @Nonnull String id);

    /**
     * Backs the GET on the bare recipe path; ConanSubResource returns this and getBinarySnapshot
     * without version headers.
     */
    @Nonnull Response getRecipeSnapshot(@Nonnull String packageName, @Nonnull String version,
                           @Nonnull String user, @Nonnull String channel);

    @Nonnull Response getBinarySnapshot(@Nonnull String packageName, @Nonnull String version,
                           @Nonnull String user, @Nonnull String channel, @Nonnull String id);

    @Nonnull Response getRecipeDownloadUrls(@Nonnull String packageName, @Nonnull String version,
                                            @Nonnull String user, @Nonnull String channel);

    @Nonnull Response getBinaryDownloadUrls(@Nonnull String packageName, @Nonnull String version,
                                            @Nonnull String user, @Nonnull String channel, @Nonnull String id);

    @Nonnull Response getRecipeUploadUrls(@Nonnull String packageName, @Nonnull String version,
                                          @Nonnull String user, @Nonnull String channel,
                                          HashMap<String, Long> filesizes);

    @Nonnull Response getBinaryUploadUrls(@Nonnull String packageName, @Nonnull String version,
                                          @Nonnull String user, @Nonnull String channel, @Nonnull String id,
                                          HashMap<String, Long> filesizes);

    // DELETE
    @Nonnull Response removeRecipe(@Nonnull String packageName, @Nonnull String version,
                           @Nonnull String user, @Nonnull String channel);

    /**
     * The removal maps are JSON request bodies and come first, before the path parts, while the
     * upload methods take their body last.
     */
    @Nonnull Response removePackages(HashMap<String, ArrayList<String>> packageIds, @Nonnull String packageName,
                           @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    @Nonnull Response removeRecipeFiles(HashMap<String, ArrayList<String>> files, @Nonnull String packageName,
                             @Nonnull String version, @Nonnull String user, @Nonnull String channel);

    @Nonnull Response removePackageFiles(HashMap<String, ArrayList<String>> files, @Nonnull String packageName,
                              @Nonnull String version, @Nonnull String user, @Nonnull String channel,
                              @Nonnull String id);

    /**
     * query is the raw q parameter and is null when the client sends none, so implementations must
     * accept null.
     */
    @Nonnull Response search(String query);

    @Nonnull Response searchPackages(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                     @Nonnull String channel, String query);

}
