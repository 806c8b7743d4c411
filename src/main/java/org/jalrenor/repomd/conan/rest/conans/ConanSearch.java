/*
 * Turns Conan search queries into artifact property filters and runs them against the repository.
 * search first tries the query as a full recipe reference and checks that path directly. Otherwise
 * it parses the query, collects readable recipe and conaninfo hits, and returns the recipe
 * references sorted and without duplicates. searchPackages requires the recipe to exist, adds its
 * four reference parts to the parsed binary filters, and maps each matching conaninfo's package id
 * to extracted metadata. Both parsers share parseQueryBase, which expands partial references,
 * treats AND as a comma and maps keys to property names.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanRecipeReference;
import org.jalrenor.repomd.conan.common.ConanWorkContext;
import org.jalrenor.repomd.conan.index.ConanPackageMetadata;
import org.jalrenor.repomd.conan.index.ConanPackageMetadataExtractor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class ConanSearch {
    private static final Logger log = LoggerFactory.getLogger(ConanSearch.class);

    /**
     * Recipe query keys and their property names; name and package are synonyms. Keys starting
     * with compiler or options. never reach this map.
     */
    private static final Map<String, String> QUERY_KEYS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("name", "conan.package.name");
        put("package", "conan.package.name");
        put("version", "conan.package.version");
        put("user", "conan.package.user");
        put("channel", "conan.package.channel");
        put("author", "conan.package.author");
        put("license", "conan.package.license");
        put("url", "conan.package.url");
        put("os", "conan.settings.os");
        put("arch", "conan.settings.arch");
        put("build_type", "conan.settings.build_type");
    }});

    /**
     * Only settings keys plus the compiler and options prefixes are valid in a package query;
     * name, version, user or channel there give BAD_REQUEST.
     */
    private static final Map<String, String> QUERY_BINARY_KEYS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("os", "conan.settings.os");
        put("arch", "conan.settings.arch");
        put("build_type", "conan.settings.build_type");
    }});

    private final Repo<? extends ConanWorkContext> repo;
    private final ConanPackageMetadataExtractor extractor = new ConanPackageMetadataExtractor();

    public ConanSearch(@Nonnull Repo<? extends ConanWorkContext> repo) {
        this.repo = repo;
    }

    public final List<String> search(String query) {

        if (query != null) {
            try {
                // A query that fromReference accepts is answered by the recipe path alone; one it
                // rejects with IllegalArgumentException falls through to the property search.
                ConanRecipeReference reference = ConanRecipeReference.fromReference(query);
                String recipePath = ConanPaths.getRecipePath(reference.getName(), reference.getVersion(),
                        reference.getUser(), reference.getChannel());
                // An unreadable recipe gets the same empty list as a missing one.
                if (repo.canRead(recipePath) && repo.exists(recipePath)) {
                    return Arrays.asList(query);
                } else {
                    return new ArrayList<>();
                }
            } catch (IllegalArgumentException e) {
                log.debug("Not a recipe reference: {}", query);
            }
        }

        Map<String, String> properties = parseQuery(query);

        log.trace("Searching for properties {}", properties);

        Set<String> result = new HashSet<>();

        Iterable<Artifact> artifacts = repo.findArtifacts(properties);
        List<String> conanFiles = new ArrayList<>();
        List<String> conanInfos = new ArrayList<>();
        for (Artifact artifact : artifacts) {
            String path = artifact.getPath();
            // Unreadable hits are dropped before classification, so they neither count as results
            // nor trigger the consistency check.
            if (!repo.canRead(path)) continue;

            if (ConanPaths.isConanInfoFile(path)) {
                conanInfos.add(path);
            } else if (ConanPaths.isPackageRecipe(path)) {
                conanFiles.add(path);
            } else {
                log.error("Search found an artifact with properties that is not conanfile nor conaninfo: {}", path);
            }
        }

        // Only recipe files produce results; the set keeps each reference once even when several
        // recipe files map to it.
        for (String path : conanFiles) {
            String packageReference = ConanPaths.getRecipeReference(path);
            result.add(packageReference);
        }

        for (String path : conanInfos) {
            String packageReference = ConanPaths.getRecipeReference(path);
            // A conaninfo hit whose recipe was not also found is only logged as a consistency
            // error; it never adds a reference.
            if (!result.contains(packageReference)) {
                log.error("Consistency error in repo {}: Recipe {} missing for package binary in {}",
                        repo.getId(), packageReference, path);
            }
        }
        log.trace("Search results {}", result);
        // HashSet order is unspecified, so the list is sorted to give a stable order.
        List<String> orderedResult = new ArrayList<>(result);
        Collections.sort(orderedResult);
        return orderedResult;
    }

    public final Map<String, SearchResultsPackageMetadata> searchPackages(String packageName, String version,
                                                                          String user, String channel, String query) {

        Map<String, SearchResultsPackageMetadata> result = new HashMap<>();

        String recipePath = ConanPaths.getRecipePath(packageName, version, user, channel);
        // As in search, an unreadable recipe is reported as absent.
        if (!repo.canRead(recipePath) || !repo.exists(recipePath)) {
            log.debug("Recipe not found: {}", recipePath);
            throw newWebApplicationException(Response.Status.NOT_FOUND, "Recipe not found: " + recipePath);
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("conan.package.name", packageName);
        properties.put("conan.package.version", version);
        properties.put("conan.package.user", user);
        properties.put("conan.package.channel", channel);
        // The four reference parts are always filters; binary query keys map only to settings or
        // options properties, so putAll cannot replace them.
        properties.putAll(parseBinaryQuery(query));

        Iterable<Artifact> artifacts = repo.findArtifacts(properties);

        for (Artifact artifact : artifacts) {
            String path = artifact.getPath();
            if (ConanPaths.isConanInfoFile(path) && repo.canRead(path)) {
                // The package id from the conaninfo path is the key, so two hits with the same id
                // keep the later one.
                String packageId = ConanPaths.getPackageId(path);
                ConanPackageMetadata info = extractor.extract(repo, artifact);
                result.put(packageId, new SearchResultsPackageMetadata(info));
            }
        }

        return result;
    }

    private static String getQueryKey(String key, Map<String, String> queryDict) {
        // Keys are lowercased, so OS=Linux matches os; values keep their case.
        key = key.toLowerCase();

        // Example: compiler.version becomes conan.settings.compiler.version and options.shared
        // becomes conan.options.shared.
        if (key.startsWith("compiler")) {
            return "conan.settings." + key;
        } else if (key.startsWith("options.")) {
            return "conan." + key;
        } else {
            String result = queryDict.get(key);
            if (result == null) {
                log.debug("Unknown query key: {}", key);
                throw newWebApplicationException(Response.Status.BAD_REQUEST, "Unknown query key: " + key);
            }
            return result;
        }
    }

    private static Map<String, String> parseQuery(String query) {
        // With no query the only filter is a package name of *.
        if (query == null) {
            Map<String, String> properties = new HashMap<>();
            properties.put("conan.package.name", "*");
            return properties;
        }
        return parseQueryBase(query, true, QUERY_KEYS);
    }

    private static Map<String, String> parseBinaryQuery(String query) {
        if (query == null) {
            return new HashMap<>();
        }
        return parseQueryBase(query, false, QUERY_BINARY_KEYS);
    }

    private static Map<String, String> parseQueryBase(String query, boolean allowSingleToken,
                                                      Map<String, String> queryDict) {

        // Example: zlib/1.2.11@demo/stable gives four tokens and is rewritten to zlib,
        // version=1.2.11, user=demo, channel=stable; tokens past the fourth are dropped. In a
        // package query the lone zlib token then fails as a syntax error.
        String[] partialRefTokens = query.replace("@", "/").split("/");
        if (partialRefTokens.length > 1) {
            StringBuilder newQuery = new StringBuilder();
            newQuery.append(partialRefTokens[0]);
            newQuery.append(", version=" + partialRefTokens[1]);
            if (partialRefTokens.length > 2) {
                newQuery.append(", user=" + partialRefTokens[2]);
            }
            if (partialRefTokens.length > 3) {
                newQuery.append(", channel=" + partialRefTokens[3]);
            }
            query = newQuery.toString();
        }

        final String effectiveQuery = query;
        Map<String, String> properties = new HashMap<>();
        forEachPropertyTokensInQuery(query, tokens -> {
            // A bare token names the package only in recipe queries; a part that splits into three
            // or more tokens, as a=b=c does, is a syntax error. A repeated key keeps its last
            // value.
            if ((tokens.length == 1) && allowSingleToken) {
                properties.put("conan.package.name", tokens[0]);
            } else if (tokens.length == 2) {
                String key = getQueryKey(tokens[0], queryDict);
                properties.put(key, tokens[1]);
            } else {
                log.debug("Unexpected query syntax: {}", effectiveQuery);
                throw newWebApplicationException(Response.Status.BAD_REQUEST,
                        "Unexpected query syntax: " + effectiveQuery);
            }
        });

        return properties;
    }

    private static void forEachPropertyTokensInQuery(String query, Consumer<String[]> propTokensHandler) {
        query = normalizeQuery(query);

        // Spaces are already gone here, and split drops trailing empty strings, so a trailing
        // comma adds no part.
        for (String prop : query.split(",")) {
            String[] tokens = prop.split("=");
            propTokensHandler.accept(tokens);
        }
    }

    /**
     * Example: name=zlib AND os=Linux becomes name=zlib,os=Linux.
     */
    private static String normalizeQuery(String query) {
        // The word "AND" or "and" between two conditions becomes a comma; letters inside names and
        // values stay. Spaces are removed everywhere, values included.
        return query.replaceAll("\\s+(AND|and)\\s+", ",")
                .replace(" ", "");
    }

    /**
     * The message goes into the response entity, so the client sees the reason along with the
     * status.
     */
    private static WebApplicationException newWebApplicationException(Response.Status status, String message) {
        return new WebApplicationException(Response.status(status).entity(message).build());
    }
}
