/*
 * Reads a JSON token's text into an EncryptionType through EncryptionType.of, as wired by the
 * annotation on that enum.
 */
package com.calvitro.yprofile.model.mappers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.calvitro.yprofile.model.EncryptionType;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class EncryptionTypeDeserializer extends JsonDeserializer<EncryptionType> {

    @Override
    public EncryptionType deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        String type = jsonParser.getText();
        // Unknown text yields null instead of a parse error, so for example "admin" leaves the
        // field null.
        return EncryptionType.of(type).orElse(null);
    }

}
