/*
 * Serves the Conan REST calls for a local repository: each public method maps its recipe or
 * package coordinates to a repository path through ConanPaths, checks access on the repo and
 * answers with a JSON-ready map or an empty OK response. Download calls build file URLs under
 * baseUrl plus "/v1/files/". Upload calls return such URLs without writing anything. Snapshots map
 * file names to MD5 values from the work context, and removal calls delete paths. A failed check
 * throws WebApplicationException with 400, 403 or 404 instead of returning an error response, and
 * search work goes to a new ConanSearch on each call.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalConanHandler implements ConanHandler {

    private static final Logger log = LoggerFactory.getLogger(LocalConanHandler.class);

    private final Repo<? extends ConanWorkContext> repo;
    private final String baseUrl;
    private final ConanWorkContext context;

    /**
     * The work context and its base URL are read once here, so every URL built later uses the base
     * URL the context held when this handler was made.
     */
    public LocalConanHandler(@Nonnull Repo<? extends ConanWorkContext> repo) {
        this.repo = repo;
        log.trace("Repo '{}'", repo.getId());
        this.context = repo.getWorkContext();
        baseUrl = context.getBaseURL();
    }

    @Override
    @Nonnull
    public Response getRecipeManifest(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                      @Nonnull String channel) {
        log.trace("getRecipeManifest called");

        String path = ConanPaths.getRecipeManifestPath(packageName, version, user, channel);
        return getManifestDownloadUrlResponse(path);
    }

    @Override
    @Nonnull
    public Response getBinaryManifest(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                      @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinaryManifest called");

        String path = ConanPaths.getPackageManifestPath(packageName, version, user, channel, packageId);
        return getManifestDownloadUrlResponse(path);
    }

    /**
     * Appends path as a path component under baseUrl + "/v1/files/", keeping its '/' separators
     * and percent-encoding characters not legal in a URI path. For example, base B and path "p/q"
     * give "B/v1/files/p/q".
     */
    private String updownURL(String path){
        return UriBuilder.fromUri(baseUrl+"/v1/files/").path(path).build().toString();
    }

    /**
     * Only a space makes a path invalid; every other character passes here.
     */
    private boolean validPath(String path) {
        return (!path.contains(" "));
    }
    /**
     * Splits on both '/' and '\', so a ".." segment is caught in either separator style: "a\..\b"
     * gives "a", "..", "b" and is refused with 400. Empty segments, as from "a//b", pass.
     */
    private void checkRelativeName(String name) {
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                log.debug("Invalid name '{}'", name);
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }
    }

    /**
     * Checks run in the order format, read permission, existence, so a path that is both forbidden
     * and absent reports 403, not 404.
     */
    private void checkPath(String path){
        if (!validPath(path)) {
            log.debug("Invalid path '{}'", path);
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        if (!repo.canRead(path)) {
            log.debug("Forbidden path '{}'", path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if (!repo.exists(path)) {
            log.debug("Not found path '{}'", path);
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }
    /**
     * Returns a one-entry map whose key is the manifest file name "conanmanifest.txt" and whose
     * value is its download URL. It is only reached when checkPath has found the path readable and
     * existing.
     */
    private Response getManifestDownloadUrlResponse(String path) {
        checkPath(path);

        String url = updownURL(path);
        if (url == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid url!").build();
        }
        Map<String, String> ret = new HashMap<>();
        ret.put("conanmanifest.txt", url);
        return Response.ok().entity(ret).build();
    }

    /**
     * Write permission is checked once on the base path, not on each file. Each client-supplied
     * name is then checked for ".." before it is joined, so one bad name aborts the whole request
     * with 400. File sizes are ignored, and only the names are used. For example, path "P" and key
     * "conanfile.py" map "conanfile.py" to the URL for "P/conanfile.py".
     */
    private Map<String, String> uploadFilesToPath(String path, HashMap<String, Long> fileSizes){
        if (!repo.canWrite(path)) {
            log.debug("Forbidden path '{}:{}' in uploadFilesToPath", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        Map<String, String> ret = new HashMap<>();
        for (Map.Entry<String, Long> entry : fileSizes.entrySet()) {
            String filePath = entry.getKey();
            checkRelativeName(filePath);
            String complete_path = path + "/" + filePath;
            String url = updownURL(complete_path);
            ret.put(filePath, url);
        }
        return ret;
    }

    /**
     * Recipe files are placed under the export path, while binary files in the next method go
     * under the package path for packageId.
     */
    @Override
    @Nonnull
    public Response getRecipeUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                        @Nonnull String channel, @Nonnull HashMap<String, Long> fileSizes) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        String repo_path = ConanPaths.getExportPath(packageName, version, user, channel);
        Map<String, String> ret = uploadFilesToPath(repo_path, fileSizes);
        return Response.ok().entity(ret).build();
    }

    @Override
    @Nonnull
    public Response getBinaryUploadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                        @Nonnull String channel, @Nonnull String packageId,
                                        @Nonnull HashMap<String, Long> fileSizes) {
        String packagePath = ConanPaths.getPackagePath(packageName, version, user, channel, packageId);
        Map<String, String> ret = uploadFilesToPath(packagePath, fileSizes);
        return Response.ok().entity(ret).build();
    }

    /**
     * Lists the artifacts under path that match "*" and keys each by its name relative to path.
     * The substring skips path plus the '/' after it, so "P/conanmanifest.txt" under "P" becomes
     * "conanmanifest.txt". Unlike the manifest calls, there is no existence check, so a folder
     * with no artifacts gives an empty map with 200.
     */
    private Response getSnapshot(String path){
        if (!repo.canRead(path)) {
            log.debug("Forbidden path '{}:{}' in getSnapshot", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        Iterable<Artifact> child = repo.findArtifacts(path, "*");
        Map<String, String> result = new HashMap<>();
        // The provider is fetched once per request and supplies the MD5 value for each listed
        // artifact.
        ArtifactAttributesProvider provider = context.getArtifactAttributesProvider();
        for (final Artifact item : child) {
            String name = item.getPath().substring(path.length() + 1);
            result.put(name, provider.getMd5(item));
        }
        return Response.ok().entity(result).build();
    }

    @Override
    @Nonnull
    public Response getRecipeSnapshot(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                      @Nonnull String channel) {
        log.trace("getRecipeSnapshot called");
        String path = ConanPaths.getExportPath(packageName, version, user, channel);
        return getSnapshot(path);
    }

    @Override
    @Nonnull
    public Response getBinarySnapshot(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                      @Nonnull String channel, @Nonnull String packageId) {
        log.trace("getBinarySnapshot called");

        String path = ConanPaths.getPackagePath(packageName, version, user, channel, packageId);
        return getSnapshot(path);
    }

    /**
     * Uses the same listing and relative naming as getSnapshot, but the values are download URLs.
     * complete_path rebuilds path + "/" + name, which matches the artifact's own path when that
     * path starts with path + "/".
     */
    private Response getPathDownloadUrls(String path){
        if (!repo.canRead(path)) {
            log.debug("Forbidden path '{}:{}' in getPathDownloadUrls", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        Iterable<Artifact> child =  repo.findArtifacts(path, "*");
        Map<String,String> result = new HashMap<>();
        for (final Artifact item : child) {
            String name = item.getPath().substring(path.length() + 1);
            String complete_path = path +"/"+ name;
            result.put(name, updownURL(complete_path));
        }
        return Response.ok().entity(result).build();
    }

    @Override
    @Nonnull
    public Response getRecipeDownloadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                          @Nonnull String channel) {
        log.trace("getRecipeDownloadUrls called");
        String path = ConanPaths.getExportPath(packageName, version, user, channel);
        return getPathDownloadUrls(path);
    }

    @Override
    @Nonnull
    public Response getBinaryDownloadUrls(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                          @Nonnull String channel, @Nonnull String packageId){
        log.trace("getBinaryDownloadUrls called");
        String path = ConanPaths.getPackagePath(packageName, version, user, channel, packageId);
        return getPathDownloadUrls(path);
    }

    /**
     * Deletes the whole recipe path from getRecipePath after a write check on that path. No
     * existence check is made first.
     */
    @Override
    @Nonnull
    public Response removeRecipe(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                 @Nonnull String channel) {
        log.trace("removeRecipe called");

        String path = ConanPaths.getRecipePath(packageName, version, user, channel);
        if (!repo.canWrite(path)) {
            log.debug("Forbidden path '{}:{}' in removeRecipe", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        repo.delete(path);
        return Response.ok().build();
    }

    /**
     * Write permission is checked on the common packages folder, not on each package path. Ids
     * come from the body's "package_ids" list. All ids are validated before any delete, so one bad
     * id leaves every package in place.
     */
    @Override
    @Nonnull
    public Response removePackages(@Nonnull HashMap<String, ArrayList<String>> packageIds, @Nonnull String packageName,
                                   @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("removePackages called");

        String path = ConanPaths.getPackagesPath(packageName, version, user, channel);
        if (!repo.canWrite(path)) {
            log.debug("Forbidden path '{}:{}' in removePackages", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        ArrayList<String> ids = packageIds.get("package_ids");
        for (String id: ids) {
            checkRelativeName(id);
        }
        for (String id: ids) {
            String fullPath = ConanPaths.getPackagePath(packageName, version, user, channel, id);
            repo.delete(fullPath);
        }

        return Response.ok().build();
    }

    /**
     * Uses the same two-pass order as removePackages, reading names from the body's "files" list
     * and joining each to path with "/". A rejected name means no file is deleted.
     */
    private Response removeFiles(HashMap<String, ArrayList<String>> files, String path){
        if (!repo.canWrite(path)) {
            log.debug("Forbidden path '{}:{}' in removeFiles", repo.getId(), path);
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        ArrayList<String> fs = files.get("files");
        for (String f: fs) {
            checkRelativeName(f);
        }
        for (String f: fs) {
            String fullPath = path + "/" + f;
            repo.delete(fullPath);
        }

        return Response.ok().build();
    }

    @Override
    @Nonnull
    public Response removeRecipeFiles(@Nonnull HashMap<String, ArrayList<String>> files, @Nonnull String packageName,
                                      @Nonnull String version, @Nonnull String user, @Nonnull String channel) {
        log.trace("removeRecipeFiles called");
        String path = ConanPaths.getExportPath(packageName, version, user, channel);
        return removeFiles(files, path);
    }

    @Override
    @Nonnull
    public Response removePackageFiles(@Nonnull HashMap<String, ArrayList<String>> files, @Nonnull String packageName,
                                       @Nonnull String version, @Nonnull String user, @Nonnull String channel,
                                       @Nonnull String packageId) {
        log.trace("removePackageFiles called");

        String path = ConanPaths.getPackagePath(packageName, version, user, channel, packageId);
        return removeFiles(files, path);
    }

    /**
     * Wraps the list from ConanSearch under a single "results" key.
     */
    @Override
    @Nonnull
    public Response search(String query) {
        log.trace("Search called");
        ConanSearch search = new ConanSearch(repo);
        List<String> result = search.search(query);
        Map<String, List<String>> resultMap = new HashMap<>();
        resultMap.put("results", result);
        return Response.ok(resultMap).build();
    }

    /**
     * Returns the ConanSearch result map as it is, with each value serialized as a
     * SearchResultsPackageMetadata.
     */
    @Override
    @Nonnull
    public Response searchPackages(@Nonnull String packageName, @Nonnull String version, @Nonnull String user,
                                   @Nonnull String channel, String query) {
        log.trace("Search packages called");
        ConanSearch search = new ConanSearch(repo);
        Map<String, SearchResultsPackageMetadata> result = search.searchPackages(packageName, version, user, channel,
                query);
        return Response.ok(result).build();
    }
}
