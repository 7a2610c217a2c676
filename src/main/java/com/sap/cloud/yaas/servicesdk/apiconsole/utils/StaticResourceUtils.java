package com.sap.cloud.yaas.servicesdk.apiconsole.utils;

import com.sap.cloud.yaas.servicesdk.security.PathTraversalException;

import java.util.regex.Pattern;

/**
 * Static utility methods to securely handle the provision of static web resources via the ApiConsoleEndpoint.
 * <p>
 * In particular, methods to protect against attempts to traverse the web application's file system are provided.
 */
public final class StaticResourceUtils {

    // Only letters (a-z, A-Z), numbers (0-9), hyphens (-), underscores (_) and dots (.) are permitted within a
    // single path segment.
    private static final Pattern PERMITTED_PATH_SEGMENT_PATTERN = Pattern.compile("[-_.a-zA-Z0-9]*");

    // Empty segments, "." and ".." are rejected.
    private static final Pattern FORBIDDEN_PATH_SEGMENT_PATTERN = Pattern.compile("[.]?[.]?");

    private StaticResourceUtils() {
        // this class is not meant to be instantiated
    }

    /**
     * Both checks are needed. "", "." and ".." consist only of permitted characters, so only the
     * second pattern rejects them. Since "/" is never permitted, a segment cannot span
     * directories.
     */
    public static void assertPathSegmentIsSecure(final String pathSegment) throws PathTraversalException {
        if (!PERMITTED_PATH_SEGMENT_PATTERN.matcher(pathSegment).matches()) {
            throw new PathTraversalException("Path component " + pathSegment + " does not match the permitted pattern "
                    + PERMITTED_PATH_SEGMENT_PATTERN + ", which might constitute the attempt of a path traversal attack.");
        }

        if (FORBIDDEN_PATH_SEGMENT_PATTERN.matcher(pathSegment).matches()) {
            throw new PathTraversalException("Path component " + pathSegment + " matches the forbidden pattern "
                    + FORBIDDEN_PATH_SEGMENT_PATTERN + ", which might constitute the attempt of a path traversal attack.");
        }

    }

}
