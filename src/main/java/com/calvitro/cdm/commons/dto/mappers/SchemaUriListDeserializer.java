/*
 * Reads a JSON array of strings and turns each element into a SchemaUri through a statically held
 * factory, returning an immutable list. The factory must be installed through setSchemaUriFactory
 * before use.
 */
package com.calvitro.cdm.commons.dto.mappers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.calvitro.cdm.commons.dto.SchemaUri;
import com.calvitro.cdm.commons.dto.SchemaUriFactory;

import java.io.IOException;
import java.util.List;

@Deprecated
public class SchemaUriListDeserializer extends JsonDeserializer<List<SchemaUri>> {

    private static SchemaUriFactory schemaUriFactory;

    public static void setSchemaUriFactory(SchemaUriFactory schemaUriFactory) {
        SchemaUriListDeserializer.schemaUriFactory = schemaUriFactory;
    }

    final TypeReference<List<String>> typeRef = new TypeReference<List<String>>() {};
    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public List<SchemaUri> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        // The whole array is bound to a plain List<String> by this class's own ObjectMapper, not
        // by the calling context.
        List<String> schemas = mapper.readValue(jsonParser, typeRef);

        // Collections2.transform only returns a lazy view, and ImmutableList.copyOf is what makes
        // each parse run once. A null or blank element makes parse throw IllegalArgumentException,
        // which fails the whole list.
        return ImmutableList.copyOf(Collections2.transform(schemas, schemaUriFactory::parse));
    }
}
