/*
 * Holds a schema as a global prefix plus a plain path. The joined form is used for output and
 * JSON, while equality and hashing look only at the plain part. Jackson writes and reads it
 * through the mapper classes named in the annotations.
 */
package com.calvitro.yprofile.schema;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvitro.yprofile.schema.mappers.SchemaUriDeserializer;
import com.calvitro.yprofile.schema.mappers.SchemaUriSerializer;

import java.util.Objects;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.isBlank;

@JsonSerialize(using = SchemaUriSerializer.class)
@JsonDeserialize(using = SchemaUriDeserializer.class)
public class SchemaUri
{
    private final String globalPrefix;
    private final String plainSchema;

    public SchemaUri (final String globalPrefix, final String plainSchema) {
        checkNotNull(globalPrefix, "Global prefix shall not be null");
        checkNotNull(plainSchema, "Plain schema shall not be null");

        this.globalPrefix = globalPrefix;
        this.plainSchema = plainSchema;
    }

    public String getPlainSchema() {
        return plainSchema;
    }

    public String getFullSchema() {
        // No separator is added between the two parts. Prefixes built by SchemaUriFactory already
        // end in '/', so a prefix plus 'nodes/x/y' gives prefix + 'nodes/x/y'.
        return globalPrefix + plainSchema;
    }

    public boolean isEmpty() {
        return isBlank(plainSchema);
    }

    @Override
    public String toString() {
        return getFullSchema();
    }

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }
        final SchemaUri schemaUri = (SchemaUri) o;
        // Two instances whose prefixes differ but whose plain schemas match are equal, consistent
        // with hashCode.
        return Objects.equals( plainSchema, schemaUri.plainSchema );
    }

    @Override
    public int hashCode() {
        return Objects.hash( plainSchema );
    }
}
