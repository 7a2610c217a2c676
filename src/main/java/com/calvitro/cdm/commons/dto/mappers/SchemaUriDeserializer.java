/*
 * Turns a JSON string value into a SchemaUri by passing its text to a SchemaUriFactory kept in a
 * static field. The factory must be installed through setSchemaUriFactory before the first
 * deserialization.
 */
package com.calvitro.cdm.commons.dto.mappers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.calvitro.cdm.commons.dto.SchemaUri;
import com.calvitro.cdm.commons.dto.SchemaUriFactory;

import java.io.IOException;

public class SchemaUriDeserializer extends JsonDeserializer<SchemaUri> {

    /**
     * This field is shared by every instance of the class. It stays null until the setter runs.
     */
    private static SchemaUriFactory schemaUriFactory;

    public static void setSchemaUriFactory(SchemaUriFactory schemaUriFactory) {
        SchemaUriDeserializer.schemaUriFactory = schemaUriFactory;
    }

    @Override
    public SchemaUri deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        String schema = jsonParser.getText();
        // parse throws IllegalArgumentException for blank text.
        return schemaUriFactory.parse(schema);
    }
}
