/*
 * Inlines JSON "$ref" references in a set of named JSON schemas. Each schema is parsed into nested
 * maps and lists, and any object holding a string "$ref" has that pair replaced by the entries of
 * the referenced schema. The reference is looked up first by name among the given schemas, then
 * fetched if it is an absolute URI. A path list of schema names blocks cycles and limits nesting
 * depth. References that cannot be resolved stay as they are, and schemas that do not parse are
 * returned unchanged.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.expand;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.mutators.JsonSchemaExpander;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultJsonSchemaExpander implements JsonSchemaExpander {

    /**
     * Default limit on nested reference levels, used by the no-argument constructor.
     */
    public static final int DEFAULT_MAXIMUM_RESOLUTION_LEVEL = 5;
    private static final Logger LOG = LoggerFactory.getLogger(DefaultJsonSchemaExpander.class);

    private final ObjectMapper objectMapper;

    private final int maximumReferenceResolutionLevel;

    public DefaultJsonSchemaExpander() {
        this(DEFAULT_MAXIMUM_RESOLUTION_LEVEL);
    }

    public DefaultJsonSchemaExpander(final int maximumLevel) {
        this.maximumReferenceResolutionLevel = maximumLevel;
        // Re-serialized schemas are written indented.
        this.objectMapper = new ObjectMapper().configure(SerializationFeature.INDENT_OUTPUT, true);
    }

    @Override
    public List<Map<String, String>> expand(List<Map<String, String>> schemas) {

        // Flattens all maps into one; on a duplicate name the later schema text wins but keeps the
        // first one's position. The result holds one single-entry map per name.
        final Map<String, String> flatSchemas = new LinkedHashMap<>();

        for (final Map<String, String> schemaMap : schemas) {
            for (final Map.Entry<String, String> schemaEntry : schemaMap.entrySet()) {
                flatSchemas.put(schemaEntry.getKey(), schemaEntry.getValue());
            }
        }

        return expand(flatSchemas);
    }

    private List<Map<String, String>> expand(final Map<String, String> schemas) {
        final List<Map<String, String>> result = new ArrayList<>();

        for (final Map.Entry<String, String> schemaEntry : schemas.entrySet()) {
            try {
                final Map<String, Object> jsonNode = objectMapper.readValue(schemaEntry.getValue(), Map.class);
                // The path starts with the schema's own name, so a reference back to itself is
                // left unexpanded.
                final Map<String, Object> expandedJsonNode = expand(jsonNode, schemas, new ArrayList(Collections.<String> singletonList(schemaEntry
                        .getKey())));
                final String expandedSchema = objectMapper.writeValueAsString(expandedJsonNode);
                result.add(Collections.singletonMap(schemaEntry.getKey(), expandedSchema));
            } catch (final IOException e) {
                LOG.warn("Schema '" + schemaEntry.getKey() + "' is not a valid json schema, will skip expanding it", e);
                // The unparsable schema is kept with its original text.
                result.add(Collections.singletonMap(schemaEntry.getKey(), schemaEntry.getValue()));
            }
        }

        return result;
    }

    /**
     * A "$ref" entry is replaced by the referenced schema's entries merged into this object, so
     * keys in either that share a name overwrite each other in order: {"a":1,"$ref":"x"} with x =
     * {"a":2,"b":3} becomes {"a":2,"b":3}.
     */
    private Map<String, Object> expand(final Map<String, Object> node, final Map<String, String> schemas, final List<String> expandedSchemas) {

        final Map<String, Object> result = new LinkedHashMap<>();

        for (final Map.Entry<String, Object> entry : node.entrySet()) {
            if (isJsonReference(entry)) {
                result.putAll(expand(entry.getKey(), (String) entry.getValue(), schemas, expandedSchemas));
            } else if (entry.getValue() instanceof List) {
                result.put(entry.getKey(), expand((List) entry.getValue(), schemas, expandedSchemas));
            } else if (entry.getValue() instanceof Map) {
                result.put(entry.getKey(), expand((Map) entry.getValue(), schemas, expandedSchemas));
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private Map<String, Object> expand(final String key, final String value, final Map<String, String> schemas,
            final List<String> expandedSchemas) {
        try {
            // A name among the given schemas takes precedence over fetching the value as a URL.
            String schema = schemas.get(value);
            if (schema == null) {
                schema = retrieveSchema(value);
            }
            if (schema == null) {
                // References starting with "#" are kept without a warning.
                if (!value.startsWith("#")) {
                    LOG.warn("Cannot resolve schema reference '" + value + "' as it references no local schema and no valid url schema");
                }
            } else if (!expandedSchemas.contains(value) && expandedSchemas.size() <= maximumReferenceResolutionLevel) {
                Map<String, Object> result;
                result = objectMapper.readValue(schema, Map.class);
                // The name is added before recursing and removed after, so the list holds only the
                // current path and two sibling references to one schema both expand.
                expandedSchemas.add(value);
                result = expand(result, schemas, expandedSchemas);
                expandedSchemas.remove(value);
                return result;
            }
        } catch (final IOException e) {
            // A failed fetch or parse also falls through to keeping the reference.
            LOG.warn("Referenced schema '" + value + "' can be found but seems not to be a valid JSON schema", e);
        }
        // Returns the original pair, so the caller's putAll restores {"$ref": value}.
        return Collections.<String, Object> singletonMap(key, value);
    }

    private List<Object> expand(final List<Object> node, final Map<String, String> schemas, final List<String> expandedSchemas) {
        final List<Object> result = new ArrayList<>();
        for (final Object entry : node) {
            if (entry instanceof Map) {
                result.add(expand((Map) entry, schemas, expandedSchemas));
            } else if (entry instanceof List) {
                result.add(expand((List) entry, schemas, expandedSchemas));
            } else {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Only absolute URIs are fetched; relative ones, and text that is no URI, yield null.
     * Subclasses can override how they are fetched.
     */
    protected String retrieveSchema(final String url) throws IOException {
        final URI uri;
        try {
            uri = new URI(url);
        } catch (final URISyntaxException e) {
            return null;
        }
        if (uri.isAbsolute()) {
            // IOUtils.toString without a charset decodes the stream with the platform default
            // charset.
            try (InputStream schemaStream = uri.toURL().openStream()) {
                return IOUtils.toString(schemaStream);
            }
        }
        return null;
    }

    private boolean isJsonReference(final Map.Entry<String, Object> entry) {
        // A "$ref" whose value is not a string is copied as plain data.
        return "$ref".equals(entry.getKey()) && entry.getValue() instanceof String;
    }
}
