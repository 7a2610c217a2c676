/*
 * Decides which RAML file the console loads and which base path goes with it. The RAML_FILE_PATH
 * environment variable wins outright; otherwise a JSON listing is read from the classpath, at the
 * path in API_LISTING_PATH or by default api/api-listing.json. The listing's first "references"
 * entry supplies the file name and path. Without a file name, a full-expansion metadata path is
 * used. Each processApiListingJson call reads and parses the listing again; nothing is cached.
 */
package com.sap.cloud.yaas.servicesdk.apiconsole.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RamlFilePathProvider {

    public static final String RAML_RESOURCE_PATH = "raml/";
    public static final String API_RESOURCE_PATH = "api/";

    private static final String RAML_FILE_PATH = "RAML_FILE_PATH";
    private static final String API_LISTING_PATH = "API_LISTING_PATH";
    private static final String DEFAULT_API_LISTING_PATH = API_RESOURCE_PATH + "api-listing.json";
    private static final String RAML_API_DEFINITION_PATH = "../../meta-data/api.raml?expand=full";
    private static final Logger LOG = Logger.getLogger(RamlFilePathProvider.class.getName());

    public String getRamlResourcePath() {
        String ramlPath = System.getenv(RAML_FILE_PATH);

        if (null != ramlPath) {
            return ramlPath;
        }

        final String fileName = processApiListingJson("fileName");
        // Example: a first reference with fileName "order.raml" yields "api/order.raml".
        return (null != fileName) ? API_RESOURCE_PATH + fileName : RAML_API_DEFINITION_PATH;
    }

    public String getApiBaseUri(final String raml) {
        String path = null;
        final String ramlFile = processApiListingJson("fileName");
        if (ramlFile != null) {
            // The path attribute is returned only for the exact listed file. For example, raml
            // "api/order.raml" matches fileName "order.raml", while any other name yields "". raml
            // must be non-null whenever the listing has a file name.
            if (raml.equals(RamlFilePathProvider.API_RESOURCE_PATH + ramlFile)) {
                path = processApiListingJson("path");
            }
        }
        return path == null ? "" : path;
    }

    /**
     * Returns null when the listing resource or the attribute is absent. Throws
     * IllegalStateException when this class has no class loader of its own, as with the bootstrap
     * loader.
     */
    String processApiListingJson(final String attribute) {
        String listingPath = System.getenv(API_LISTING_PATH);

        if (listingPath == null) {
            listingPath = DEFAULT_API_LISTING_PATH;
        }

        final ClassLoader classLoader = RamlFilePathProvider.class.getClassLoader();

        if (classLoader != null) {
            final URL resource = classLoader.getResource(listingPath);

            if (resource != null) {
                return processJson(resource, attribute);
            }
        } else {
            throw new IllegalStateException("Did not find a non bootstrap classLoader");
        }

        return null;
    }

    private String processJson(final URL resource, final String attribute) {
        try {
            final ObjectMapper objectMapper = new ObjectMapper();

            final JsonNode references = objectMapper.readTree(resource).get("references");

            // Only the first array element is consulted; has(0) guards against an empty array.
            if (references != null && references.isArray() && references.has(0)) {
                final JsonNode fileName = references.get(0).get(attribute);

                if (fileName != null) {
                    return fileName.asText();
                }
            }
        } catch (final IOException e) {
            // Unreadable or malformed JSON is only logged, and the caller then receives null.
            LOG.log(Level.WARNING, "Error reading resource " + resource, e);
        }
        return null;

    }
}
