/*
 * Maps a file name to a Content-Type header value through a fixed table of lowercase extensions,
 * falling back to octet-stream. The table is filled once in the static initializer and only read
 * afterwards.
 */
package com.sap.cloud.yaas.servicesdk.apiconsole.web;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.MediaType;

/**
 * Helpers for the API console's responses.
 */
final class ResponseUtils {

    /**
     * Keys must be lowercase, because lookups lowercase the extension before reading this map.
     */
    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("html", MediaType.TEXT_HTML);
        CONTENT_TYPES.put("js", "application/javascript");
        CONTENT_TYPES.put("css", "text/css");
        CONTENT_TYPES.put("json", MediaType.APPLICATION_JSON);
        CONTENT_TYPES.put("png", "image/png");
        CONTENT_TYPES.put("svg", "image/svg+xml");
        CONTENT_TYPES.put("woff", "font/woff");
        CONTENT_TYPES.put("woff2", "font/woff2");
        CONTENT_TYPES.put("ttf", "font/ttf");
        CONTENT_TYPES.put("eot", "application/vnd.ms-fontobject");
    }

    private ResponseUtils() {
    }

    /**
     * The content type for a file name's extension; application/octet-stream when unknown.
     */
    static String guessContentTypeHeader(final String fileName) {
        // With no dot, lastIndexOf gives -1, so the whole name counts as the extension: "LICENSE"
        // becomes "license", is not found and falls back. "app.JS" yields "js", "a.tar.gz" yields
        // "gz". Locale.ROOT keeps the lowercasing independent of the default locale.
        final String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return CONTENT_TYPES.getOrDefault(extension, MediaType.APPLICATION_OCTET_STREAM);
    }
}
