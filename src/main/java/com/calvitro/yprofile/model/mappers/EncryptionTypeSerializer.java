/*
 * Writes an EncryptionType as its string value, so TENANT becomes "tenant", which
 * EncryptionTypeDeserializer reads back to the same constant.
 */
package com.calvitro.yprofile.model.mappers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.calvitro.yprofile.model.EncryptionType;

import java.io.IOException;

public class EncryptionTypeSerializer extends JsonSerializer<EncryptionType> {

    @Override
    public void serialize(EncryptionType value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeString(value.getValue());
    }

}
