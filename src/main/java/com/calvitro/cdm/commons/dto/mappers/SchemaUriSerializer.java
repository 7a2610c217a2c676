/*
 * Writes a SchemaUri as one JSON string holding its full form, the global prefix followed by the
 * plain schema. This is the text that SchemaUriDeserializer later hands to the factory's parse.
 */
package com.calvitro.cdm.commons.dto.mappers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.calvitro.cdm.commons.dto.SchemaUri;

import java.io.IOException;

public class SchemaUriSerializer extends JsonSerializer<SchemaUri> {

    @Override
    public void serialize(SchemaUri value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {
        jsonGenerator.writeString(value.getFullSchema());
    }


}
