/*
 * Adds Conan version headers to handler responses. handle reads the first X-Conan-Client-Version
 * value and classifies it against the server version. It then runs the supplied handler and passes
 * the response, or the response carried by a thrown WebApplicationException, through decorate.
 */
package org.jalrenor.repomd.conan.rest;

import com.github.zafarkhaja.semver.Version;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Conan client version from the request and adds the server version headers and the
 * client version check result to the response.
 */
public class ConanVersionHeadersResponseDecorator {
    private static final Logger log = LoggerFactory.getLogger(ConanVersionHeadersResponseDecorator.class);

    /**
     * Both constants are 0.16.0, so compareVersions can never return outdated: every lower client
     * version is already deprecated by the first test.
     */
    private static final Version CONAN_SERVER_VERSION = Version.valueOf("0.16.0");
    private static final Version MIN_CLIENT_COMPATIBLE_VERSION = Version.valueOf("0.16.0");

    private final HttpHeaders requestHeaders;

    public ConanVersionHeadersResponseDecorator(@Nonnull HttpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Response handle(Supplier<Response> handlerMethod) {
        List<String> clientVersions = requestHeaders.getRequestHeader("X-Conan-Client-Version");
        String check = null;
        // A missing or empty header leaves check null, and the response then carries only the
        // server headers.
        if (clientVersions != null && clientVersions.size() > 0) {
            try {
                Version clientVersion = Version.valueOf(clientVersions.get(0));
                check = compareVersions(clientVersion);

                log.debug("Version check: Client: {}, Server: {}, Minimum compatible client: {}, comparison result: {}",
                        clientVersion, CONAN_SERVER_VERSION, MIN_CLIENT_COMPATIBLE_VERSION, check);
            } catch (Exception e) {
                // An unparsable version is only logged; the handler still runs and the response
                // just lacks the check header.
                log.warn("Client sent invalid version {}", clientVersions.get(0));
            }
        }
        try {
            Response response = handlerMethod.get();
            return decorate(response, check);
        } catch (WebApplicationException e) {
            log.debug("WebAppException in ConanVersionHeadersResponseDecorator");
            // Rebuilding the exception around a decorated response keeps the headers on error
            // replies; other exception types pass through without them.
            throw new WebApplicationException(decorate(e.getResponse(), check));
        }
    }

    private String compareVersions(Version clientVersion) {
        // Example: client 0.15.3 gives deprecated, 0.16.0 gives current and 0.17.1 gives
        // server_outdated.
        if (clientVersion.lessThan(MIN_CLIENT_COMPATIBLE_VERSION)) {
            return "deprecated";
        } else if (clientVersion.lessThan(CONAN_SERVER_VERSION)) {
            return "outdated";
        } else if (clientVersion.equals(CONAN_SERVER_VERSION)) {
            return "current";
        } else if (clientVersion.greaterThan(CONAN_SERVER_VERSION)) {
            return "server_outdated";
        } else {
            return null;
        }
    }

    private Response decorate(Response response, String check) {
        // The capabilities header is always present, with an empty value.
        Response.ResponseBuilder builder = Response.fromResponse(response).
                header("X-Conan-Server-Version", CONAN_SERVER_VERSION.toString()).
                header("X-Conan-Server-Capabilities", "");

        if (check == null) {
            return builder.build();
        } else {
            return builder.header("X-Conan-Client-Version-Check", check).build();
        }
    }
}
