/*
 * Jackson deserializer that reads a JSON string token and turns it into a SchemaUri through a
 * factory kept in a static field shared by all instances.
 */
package com.calvitro.yprofile.schema.mappers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.calvitro.yprofile.schema.SchemaUri;
import com.calvitro.yprofile.schema.SchemaUriFactory;

import java.io.IOException;

public class SchemaUriDeserializer extends JsonDeserializer<SchemaUri> {

    private static SchemaUriFactory schemaUriFactory;

    /**
     * Must be called before any SchemaUri is read. With no factory set, deserialize fails with a
     * NullPointerException.
     */
    public static void setSchemaUriFactory(final SchemaUriFactory schemaUriFactory) {
        SchemaUriDeserializer.schemaUriFactory = schemaUriFactory;
    }


    @Override
    public SchemaUri deserialize( final JsonParser jsonParser,
                                  final DeserializationContext deserializationContext ) throws IOException {
        final String schema = jsonParser.getText();
        return schemaUriFactory.parse(schema);
    }
}
