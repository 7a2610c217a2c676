/*
 * Writes a SchemaUri as a JSON string in its full form, prefix plus plain schema. Reading it back
 * through the deserializer's parse strips the prefix path again.
 */
package com.calvitro.yprofile.schema.mappers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.calvitro.yprofile.schema.SchemaUri;

import java.io.IOException;

public class SchemaUriSerializer extends JsonSerializer<SchemaUri> {

    @Override
    public void serialize( final SchemaUri value,
                           final JsonGenerator jsonGenerator,
                           final SerializerProvider serializerProvider ) throws IOException {
        jsonGenerator.writeString(value.getFullSchema());
    }

}
