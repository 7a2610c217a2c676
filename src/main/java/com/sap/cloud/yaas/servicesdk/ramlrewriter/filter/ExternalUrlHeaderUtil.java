/*
 * Checks whether a hybris-external-url header holds a usable URL and converts it to a URI. A value
 * counts as external only when it is non-blank and parses both as a URL and as a URI;
 * asExternalUri repeats the parse and otherwise returns null.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.filter;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which abstracts the handling of external url header encoding in the form of hybris-external-url.
 */
@Deprecated
public final class ExternalUrlHeaderUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ExternalUrlHeaderUtil.class);
    public static final String HYBRIS_EXTERNAL_URL = "hybris-external-url";

    private ExternalUrlHeaderUtil() {

    }

    /**
     * Whitespace-only values count as blank.
     */
    private static boolean isBlank(String str) {
        return str == null || "".equals(str.trim());
    }

    public static boolean isExternal(String httpExternalUrlHeader) {
        if (isBlank(httpExternalUrlHeader)) {
            return false;
        }

        return assureIsInternal(httpExternalUrlHeader);
    }

    /**
     * Returns true when both parses succeed; a failure is logged as a warning and gives false.
     */
    private static boolean assureIsInternal(String httpExternalUrlHeader) {
        try {
            URL url = new URL(httpExternalUrlHeader);
            url.toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            LOG.warn("hybris-external-url header contains invalid url '" + httpExternalUrlHeader + "'", e);
            return false;
        }
        return true;
    }

    /**
     * The try block only runs after isExternal has confirmed the value parses, so a null return
     * means the header was blank or invalid.
     */
    public static URI asExternalUri(String httpExternalUrlHeader) {
        if (isExternal(httpExternalUrlHeader)) {
            try {
                URL url = new URL(httpExternalUrlHeader);
                return url.toURI();
            } catch (MalformedURLException | URISyntaxException e) {
                LOG.warn("hybris-external-url header contains invalid url '" + httpExternalUrlHeader + "'", e);
            }
        }

        return null;
    }
}
