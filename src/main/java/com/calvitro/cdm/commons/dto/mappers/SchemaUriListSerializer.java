/*
 * Writes a list of SchemaUri as a JSON array of their full schema strings, each being the prefix
 * followed by the plain part. It is the write-side counterpart of SchemaUriListDeserializer.
 */
package com.calvitro.cdm.commons.dto.mappers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.calvitro.cdm.commons.dto.SchemaUri;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

@Deprecated
public class SchemaUriListSerializer extends JsonSerializer<List<SchemaUri>> {
    @Override
    public void serialize(List<SchemaUri> uris, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        // The full form is written, and the factory's parse strips a matching prefix path off
        // again when the list is read back.
        List<String> schemas = uris.stream().map(SchemaUri::getFullSchema).collect(Collectors.toList());
        jsonGenerator.writeObject(schemas);
    }
}
