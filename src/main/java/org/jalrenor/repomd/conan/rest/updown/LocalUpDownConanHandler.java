/*
 * Serves uploads and downloads against a Repo, checking the path, permissions and, for uploads, an
 * optional X-Checksum-Deploy header before delegating to the repo. When a recipe or conaninfo file
 * uploads successfully, parseFile reads its text and records name, version, user, channel and
 * recipe or package metadata as repo attributes on that path. Conaninfo files copy author, license
 * and url from the recipe's attributes, so those only appear if the recipe was stored first.
 * Parsing failures are logged and never change the upload's 201 result.
 */
package org.jalrenor.repomd.conan.rest.updown;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.conan.ConanInfoException;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.index.ConanFileParser;
import org.jalrenor.repomd.conan.index.ConanInfoParser;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;
import org.jalrenor.repomd.conan.index.ConanRecipeMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalUpDownConanHandler implements ConanUpDownHandler {
    private final static Logger log = LoggerFactory.getLogger(LocalUpDownConanHandler.class);
    /**
     * Repo is the single store for content, permissions and attributes; each method reads and
     * writes it directly.
     */
    private final Repo<? extends ConanWorkContext> repo;
    /**
     * Request headers decide checksum-deploy mode and are copied into the upload context.
     */
    private final HttpHeaders requestHeaders;

    public LocalUpDownConanHandler(@Nonnull Repo<? extends ConanWorkContext> repo, @Nonnull HttpHeaders requestHeaders) {
        this.repo = repo;
        this.requestHeaders = requestHeaders;
    }

    @Nonnull
    @Override
    public Response upload( @Nonnull String path, @Nonnull InputStream content) {
        // Checks run in a fixed order, so an invalid path gives 400 even when the caller also
        // lacks write access.
        if (!validPath( path )) {
            return Response.status( Response.Status.BAD_REQUEST ).entity( "Path is invalid: " + path ).build();
        } else if (!this.repo.canWrite( path )) {
            return Response.status( Response.Status.FORBIDDEN ).entity( "Forbidden!" ).build();
        } else {
            boolean checksumDeploy = isChecksumDeploy();
            // A checksum-deploy request against a work context without support ends with 404
            // before anything is uploaded.
            if(checksumDeploy && !this.repo.getWorkContext().isChecksumDeploySupported()) {
                return Response.status( Response.Status.NOT_FOUND ).entity( "Checksum deploy is not supported" ).build();
            } else {
                try {
                    String fileContents = null;
                    // The stream can only be consumed once, so recipe and conaninfo bodies are
                    // buffered into bytes, decoded as UTF-8 for parsing and re-wrapped for the
                    // upload. Other files keep fileContents null, which makes parseFile return at
                    // once.
                    if(ConanPaths.isPackageRecipe(path) || ConanPaths.isConanInfoFile(path)) {
                        byte[] bytes = IOUtils.toByteArray(content);
                        fileContents = new String(bytes, Charsets.UTF_8);
                        content = new ByteArrayInputStream(bytes);
                    }

                    MultivaluedMap<String, String> requestHeaders = this.requestHeaders.getRequestHeaders();

                    UploadContext uploadContext = new UploadContext(path).content(content);
                    // Maps.toMap keeps only the first value of each header name, so a header sent
                    // twice reaches the upload context once.
                    uploadContext.addRequestHeaders(Maps.toMap(requestHeaders.keySet(), headerName -> requestHeaders.getFirst(headerName)));

                    Response uploadResponse = repo.upload(uploadContext);

                    // Metadata is parsed only after the store succeeds, because parseFile may read
                    // the stored file back and sets attributes on that path.
                    if (isSuccessful(uploadResponse.getStatus())) {
                        try {
                            parseFile(path, fileContents);
                        }catch (Exception e) {
                            log.error("Error parsing file {}:{} Exception: {}", path, fileContents, e.toString());
                        }
                        // The client always gets 201 here, whatever success status the repo
                        // returned.
                        return Response.status( Response.Status.CREATED ).build();
                    } else {
                        // In checksum-deploy mode a 404 from the repo is returned unchanged; every
                        // other failure becomes 500 carrying the repo's entity.
                        if (checksumDeploy && uploadResponse.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
                            log.debug("Upload request with checksum deploy for {}:{} responded with 404 - Not Found", this.repo.getId(), path);
                            return uploadResponse;
                        } else {
                            log.debug("Error while uploading {}:{} Response: {}", this.repo.getId(), path, uploadResponse.getStatus());
                            return Response.serverError().entity( uploadResponse.getEntity()).build();
                        }
                    }
                } catch (Exception e) {
                    log.debug("Error while uploading {}:{} Exception: {}", this.repo.getId(), path, e.toString());
                    return Response.serverError().entity( e.getMessage() ).build();
                }
            }
        }
    }

    /**
     * True when any X-Checksum-Deploy value equals "true" ignoring case, e.g. "TRUE"; a missing
     * header (null list) yields false through the Optional.
     */
    private boolean isChecksumDeploy() {
        List<String> values = this.requestHeaders.getRequestHeader("X-Checksum-Deploy");
        return Optional.ofNullable(values).map(List::stream)
                .flatMap(stream -> stream.filter(value -> "true".equalsIgnoreCase(value)).findFirst()).isPresent();
    }

    private void parseFile(String path, String fileContents) throws ConanInfoException {
        if(fileContents == null) {
            return;
        }
        // An empty body for a recipe or conaninfo file is replaced by the text now stored in the
        // repo at that path.
        if((ConanPaths.isPackageRecipe(path) || ConanPaths.isConanInfoFile(path)) && "".equals(fileContents)) {
            try (InputStream inputStream = this.repo.read(path)) {
                fileContents = IOUtils.toString(inputStream);
            } catch (IOException e) {
                throw new ConanInfoException(e);
            }
        }
        // Expects name/version/user/channel as the first four segments, e.g.
        // "zlib/1.2.11/conan/stable/..." gives name "zlib" and channel "stable"; a shorter path
        // throws, and upload logs that.
        String[] pathParts = path.split("/");
        this.repo.setAttribute(path, "conan.package.name", pathParts[0]);
        this.repo.setAttribute(path, "conan.package.version", pathParts[1]);
        this.repo.setAttribute(path, "conan.package.user", pathParts[2]);
        this.repo.setAttribute(path, "conan.package.channel", pathParts[3]);
        if (ConanPaths.isPackageRecipe( path )) {
            ConanRecipeMetadata conanRecipeMetadata = ConanFileParser.parseMetadata(fileContents);
            // Only non-null recipe fields become attributes, so absent metadata leaves no empty
            // entries.
            if(conanRecipeMetadata.getAuthor() != null) {
                this.repo.setAttribute(path, "conan.package.author", conanRecipeMetadata.getAuthor());
            }
            if(conanRecipeMetadata.getLicense() != null) {
                this.repo.setAttribute(path, "conan.package.license", conanRecipeMetadata.getLicense());
            }
            if(conanRecipeMetadata.getUrl() != null) {
                this.repo.setAttribute(path, "conan.package.url", conanRecipeMetadata.getUrl());
            }
        } else if (ConanPaths.isConanInfoFile( path )) {
            handleConanInfo( path , fileContents);
            // Attributes are looked up on the recipe file built from the same four segments; if
            // that file has none, nothing is copied.
            String conanFilePath = ConanPaths.getConanFilePath(pathParts[0], pathParts[1], pathParts[2], pathParts[3]);
            Object author = this.repo.getAttribute(conanFilePath, "conan.package.author");
            if(author != null) {
                this.repo.setAttribute(path, "conan.package.author", author);
            }

            Object license = this.repo.getAttribute(conanFilePath, "conan.package.license");
            if(license != null) {
                this.repo.setAttribute(path, "conan.package.license", license);
            }

            Object url = this.repo.getAttribute(conanFilePath, "conan.package.url");
            if(url != null) {
                this.repo.setAttribute(path, "conan.package.url", url);
            }
        }
    }

    private void handleConanInfo( String path, String fileContents ) throws ConanInfoException {
        log.trace("Processing conaninfo.txt of {}:{}", this.repo.getId(), path);
        ConanPackageMetadata conanPackageMetadata = ConanInfoParser.parseMetadata( fileContents );

        // Each setting and option becomes its own attribute, prefixed "conan.settings." or
        // "conan.options." before the parsed key.
        for (ConanPackageMetadata.Pair setting : conanPackageMetadata.getSettings()) {
            repo.setAttribute( path, "conan.settings." + setting.getKey(), setting.getValue() );
        }
        for (ConanPackageMetadata.Pair option : conanPackageMetadata.getOptions().options) {
            repo.setAttribute( path, "conan.options." + option.getKey(), option.getValue() );
        }
        // Requires are stored as a multi-valued attribute; the recipe hash is wrapped in a
        // one-element array to use the same call.
        repo.setAttributes( path, "conan.requires", conanPackageMetadata.getFullRequires().toArray() );
        repo.setAttributes( path, "conan.recipe_hash", new Object[]{conanPackageMetadata.getRecipeHash()} );
    }

    @Nonnull
    @Override
    public Response download( @Nonnull String path ) {
        log.trace("Downloading {}", path);
        // Checks run in order path, read permission, existence, so a missing file is reported as
        // 404 only to callers allowed to read it.
        if(!validPath(path)) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Path is invalid: " + path).build();
        }

        if (!this.repo.canRead( path )) {
            log.debug("Forbidden download {}", path);
            return Response.status(Response.Status.FORBIDDEN).entity("Forbidden!").build();
        }

        if (!this.repo.exists( path )) {
            return Response.status(Response.Status.NOT_FOUND).entity("Path not found: " + path).build();
        }

        try {
            // The context gets only the path; its second argument is passed as null.
            DownloadContext context = new DownloadContext(path, null);
            Response downloadResponse = repo.download(context);

            // A successful repo response is passed through as is; any other status becomes 500
            // with the repo's entity.
            if (isSuccessful(downloadResponse.getStatus())) {
                return downloadResponse;
            } else {
                log.debug("Error while downloading {}:{} Response: {}={}", this.repo.getId(), path, downloadResponse.getStatus(), downloadResponse.toString());
                return Response.serverError().entity( downloadResponse.getEntity()).build();
            }
        } catch (Exception e) {
            log.debug("Error while downloading {}:{} Exception: {}",  this.repo.getId(), path, e.toString());
            return Response.serverError().entity( e.getMessage() ).build();
        }
    }

    private boolean isSuccessful(int responseStatus) {
        // Accepts 200 through 399, so a 302 counts as success and a 404 does not.
        return 200 <= responseStatus && responseStatus < 400;
    }

    private boolean validPath(String path) {
        // A path is rejected only when it contains a space character; every other path passes.
        return !path.contains(" ");
    }
}
