package com.sap.cloud.yaas.servicesdk.security;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

import javax.ws.rs.BadRequestException;

/**
 * Checks for URLs and paths that come from requests.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Accepts an absolute http(s) URL with a host, as it may go into a Location header or a RAML;
     * null gives null.
     *
     * @throws BadRequestException for any other URL
     */
    public static URI sanitizeRemoteUrl(final URI url) {
        if (url == null) {
            return null;
        }
        final String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
        if (!("http".equals(scheme) || "https".equals(scheme)) || url.getHost() == null) {
            throw new BadRequestException("URL '" + url + "' is not an absolute http(s) URL.");
        }
        return url;
    }

    /**
     * Resolves a relative path below a base path.
     *
     * @throws PathTraversalException when the result lies outside the base path
     */
    public static Path sanitizePath(final Path base, final Path relative) {
        final Path normalizedBase = base.normalize();
        final Path result = normalizedBase.resolve(relative).normalize();
        if (!result.startsWith(normalizedBase)) {
            throw new PathTraversalException("Path '" + relative + "' leaves its base folder.");
        }
        return result;
    }
}
