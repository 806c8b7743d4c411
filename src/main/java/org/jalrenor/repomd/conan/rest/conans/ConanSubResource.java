/*
 * Maps the Conan conans REST routes onto ConanHandler methods, passing path segments, the q
 * parameter and JSON request bodies through unchanged. Search, digest and download URL routes run
 * inside the version decorator, so their replies carry the Conan version headers, including error
 * replies from WebApplicationException. Snapshot, upload URL and removal routes return the
 * handler's response as it is. Every route starts with the four-part recipe pattern, and binary
 * routes add a packages/{id} segment.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

@SuppressWarnings("squid:S1192")
public class ConanSubResource {
    /**
     * Each segment pattern is .+, which also matches slashes, so the literal suffixes such as
     * /search, /digest and /packages/ are what set routes apart.
     */
    private static final String PACKAGE_ROUTE = "{package: .+}/{version: .+}/{user: .+}/{channel: .+}";

    private final ConanHandler conanHandler;
    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;

    public ConanSubResource(@Nonnull ConanHandler conanHandler,
                            @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.conanHandler = conanHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("search")
    public Response search(@QueryParam("q") String query) {
        // The lambda defers the handler call until the decorator has read the client version, and
        // lets the decorator catch a WebApplicationException the handler throws; q is null when
        // absent.
        return versionResponseDecorator.handle(() -> conanHandler.search(query));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/search")
    public Response searchPackages(@PathParam("package") String packageName,
                                   @PathParam("version") String version,
                                   @PathParam("user") String user,
                                   @PathParam("channel") String channel,
                                   @QueryParam("q") String query) {
        // JAX-RS prefers the template with more literal characters, so a recipe path ending in
        // /search lands here rather than in the bare recipe route, whose channel would also match
        // it.
        return versionResponseDecorator.handle(() -> conanHandler.searchPackages(packageName, version, user, channel,
                query));
    }

    //
    // RECIPE
    //

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/digest")
    public Response getRecipeManifest(@PathParam("package") String packageName,
                                          @PathParam("version") String version,
                                          @PathParam("user") String user,
                                          @PathParam("channel") String channel) {

        return versionResponseDecorator.handle(() -> conanHandler.getRecipeManifest(packageName, version, user, channel));
    }

    //
    // BINARY PACKAGE
    //

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/digest")
    public Response getBinaryManifest(@PathParam("package") String packageName,
                                          @PathParam("version") String version,
                                          @PathParam("user") String user,
                                          @PathParam("channel") String channel,
                                          @PathParam("id") String id) {

        return versionResponseDecorator.handle(() -> conanHandler.getBinaryManifest(packageName, version, user, channel, id));
    }

    /**
     * The bare recipe path; the reply gets no version headers.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE)
    public Response getRecipeSnapshot(@PathParam("package") String packageName,
                                          @PathParam("version") String version,
                                          @PathParam("user") String user,
                                          @PathParam("channel") String channel) {
        // Returned straight from the handler, so a WebApplicationException from it reaches JAX-RS
        // without version headers.
        return conanHandler.getRecipeSnapshot(packageName, version, user, channel);
    }

    /**
     * A path like .../packages/abc/digest also fits this template with id abc/digest, but the
     * digest and download_urls routes have more literal characters and win, so only a path with no
     * known suffix reaches this method.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}")
    public Response getBinarySnapshot(@PathParam("package") String packageName,
                                          @PathParam("version") String version,
                                          @PathParam("user") String user,
                                          @PathParam("channel") String channel,
                                          @PathParam("id") String id) {
        return conanHandler.getBinarySnapshot(packageName, version, user, channel, id);
    }

    //
    // DOWNLOAD
    //

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/download_urls")
    public Response getRecipeDownloadUrls(@PathParam("package") String packageName,
                                          @PathParam("version") String version,
                                          @PathParam("user") String user,
                                          @PathParam("channel") String channel) {

        // Download URL replies carry the version headers; the upload URL routes below do not.
        return versionResponseDecorator.handle(() -> conanHandler.getRecipeDownloadUrls(packageName, version, user, channel));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/download_urls")
    public Response getBinaryDownloadUrls(@PathParam("package") String packageName,
                                          @PathParam("version") String version,
                                          @PathParam("user") String user,
                                          @PathParam("channel") String channel,
                                          @PathParam("id") String id) {

        return versionResponseDecorator.handle(() -> conanHandler.getBinaryDownloadUrls(packageName, version, user, channel, id));
    }

    //
    // UPLOAD
    //

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/upload_urls")
    public Response getRecipeUploadUrls(HashMap<String, Long> filesizes,
                                        @PathParam("package") String packageName, @PathParam("version") String version,
                                        @PathParam("user") String user, @PathParam("channel") String channel) {

        // The JSON body arrives as filesizes and is passed last, after the path parts, in the
        // handler's parameter order.
        return conanHandler.getRecipeUploadUrls(packageName, version, user, channel, filesizes);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/upload_urls")
    public Response getBinaryUploadUrls(HashMap<String, Long> filesizes,
                                        @PathParam("package") String packageName, @PathParam("version") String version,
                                        @PathParam("user") String user, @PathParam("channel") String channel,
                                        @PathParam("id") String id) {

        // Same body handling as the recipe variant, with the package id placed just before
        // filesizes.
        return conanHandler.getBinaryUploadUrls(packageName, version, user, channel, id, filesizes);
    }

    @DELETE
    @Path(PACKAGE_ROUTE)
    public Response removeRecipe(@PathParam("package") String packageName, @PathParam("version") String version,
                             @PathParam("user") String user, @PathParam("channel") String channel) {
        // DELETE shares the bare recipe template with getRecipeSnapshot; the HTTP method tells
        // them apart, and no version headers are added.
        return conanHandler.removeRecipe(packageName, version, user, channel);
    }

    /**
     * The package ids arrive as a JSON body of string lists, which the handler takes as its first
     * argument.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/delete")
    public Response removePackages(HashMap<String, ArrayList<String>> packageIds, @PathParam("package") String packageName,
                              @PathParam("version") String version,
                              @PathParam("user") String user, @PathParam("channel") String channel) {
        return conanHandler.removePackages(packageIds, packageName, version, user, channel);
    }

    /**
     * Passes the JSON file lists for the recipe to removeRecipeFiles; the literal remove_files
     * suffix keeps it apart from the upload_urls POST on the same prefix.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/remove_files")
    public Response removeRecipeFiles(HashMap<String, ArrayList<String>> files,
                              @PathParam("package") String packageName,
                              @PathParam("version") String version,
                              @PathParam("user") String user, @PathParam("channel") String channel) {
        return conanHandler.removeRecipeFiles(files, packageName, version, user, channel);
    }

    /**
     * The binary form adds the package id; with two POST routes under packages/{id}, the literal
     * tail picks the method.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/remove_files")
    public Response removePackageFiles(HashMap<String, ArrayList<String>> files,
                              @PathParam("package") String packageName,
                              @PathParam("version") String version,
                              @PathParam("user") String user, @PathParam("channel") String channel,
                              @PathParam("id") String id) {
        return conanHandler.removePackageFiles(files, packageName, version, user, channel, id);
    }
}
