package com.calvitro.cdm.commons.dto;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Schema URI factory. It parses the uri and stores it cleanly
 */
public class SchemaUriFactory {

    private final URI globalSchemaPrefix;

    public static final String GLOBAL_PREFIX = "https://api.yaas.io/metamodel/v1/";

    public SchemaUriFactory(String globalSchemaPrefix) {
        String globalPrefix = StringUtils.isEmpty(globalSchemaPrefix) ? GLOBAL_PREFIX : globalSchemaPrefix;
        globalPrefix = normaliseGlobal(globalPrefix);
        URI uri = getURI(globalPrefix);
        if (uri == null) {
            uri = getURI(GLOBAL_PREFIX);
        }
        this.globalSchemaPrefix = uri;
        Preconditions.checkNotNull(this.globalSchemaPrefix, "Invalid global prefix and no fallback available : " + globalSchemaPrefix);
    }

    private URI getURI(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public SchemaUriFactory() {
        this(null);
    }


    /**
     * Turns ":/" into "://" and adds a trailing "/" if missing
     */
    private String normaliseGlobal(String globalSchemaPrefix) {
        String prefix = globalSchemaPrefix.trim();
        if (prefix.contains(":/") && !prefix.contains("://")) {
            prefix = prefix.replace(":/", "://");
        }
        prefix = prefix.endsWith("/") ? prefix : prefix + "/";
        return prefix;
    }


    /**
     * Convert uri into SchemaUri bean trying to remove global prefix if needed
     */
    public SchemaUri parse(String schemaUri) {
        Preconditions.checkArgument(StringUtils.isNotBlank(schemaUri), "Schema cannot be blank");
        String schema = schemaUri.trim();
        if (schema.contains(":/") && !schema.contains("://")) {
            schema = schema.replace(":/", "://");
        }
        URI uri = getURI(schema);
        // opaque uris (e.g. a plain "a:b:c" schema) have no path and are kept as they are
        if (uri != null && uri.getPath() != null) {
            schema = uri.getPath();
            if (StringUtils.indexOfIgnoreCase(schema, globalSchemaPrefix.getPath()) == 0) {
                schema = schema.substring(globalSchemaPrefix.getPath().length());
            }
        }
        while (schema.startsWith("/")) {
            schema = schema.substring(1);
        }
        while (schema.endsWith("/")) {
            schema = schema.substring(0, schema.length() - 1);
        }
        return new SchemaUri(globalSchemaPrefix.toString(), schema);
    }

    /**
     * Just create SchemaUri instance for a plain schema - no uri parsing
     */
    public SchemaUri create(String schemaPlain) {
        return new SchemaUri(globalSchemaPrefix.toString(), schemaPlain);
    }


}
