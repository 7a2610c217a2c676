/*
 * Holds a schema identifier as two parts, a global prefix and a plain schema, and builds the full
 * form by joining them. Jackson writes and reads it through the serializer and deserializer named
 * on the class, so JSON carries the full string. Equality and hashing use only the plain part, so
 * two instances that differ only in prefix are equal.
 */
package com.calvitro.cdm.commons.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Preconditions;
import com.calvitro.cdm.commons.dto.mappers.SchemaUriDeserializer;
import com.calvitro.cdm.commons.dto.mappers.SchemaUriSerializer;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Uri prefix anchored with global event taxonomy prefix.
 * Example:
 * <ul>
 * <li>  https://api.yaas.io/metamodel/v1/xaasfoundation:user:userUpdatedV2 </li>
 * <li>  https://api.yaas.io/metamodel/v1/ysc/entity</li>
 * </ul>
 */
@JsonSerialize(using = SchemaUriSerializer.class)
@JsonDeserialize(using = SchemaUriDeserializer.class)
public class SchemaUri {

    private final String globalPrefix;

    private final String plainSchema;

    /**
     * Both parts must be non-null, or Preconditions throws NullPointerException. The prefix is
     * stored as given.
     */
    public SchemaUri(String globalPrefix, String plainSchema) {
        Preconditions.checkNotNull(globalPrefix, "Global prefix shall not be null");
        Preconditions.checkNotNull(plainSchema, "Plain schema shall not be null");
        this.globalPrefix = globalPrefix;
        this.plainSchema = plainSchema;
    }


    public String getPlainSchema() {
        return plainSchema;
    }

    public String getFullSchema() {
        return globalPrefix + plainSchema;
    }

    /**
     * The constructor rules out null, so this is true only for an empty or whitespace-only plain
     * schema.
     */
    public boolean isEmpty() {
        return StringUtils.isBlank(plainSchema);
    }

    @Override
    public String toString() {
        return getFullSchema();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemaUri schemaUri = (SchemaUri) o;
        // globalPrefix is not compared, which matches hashCode hashing only plainSchema.
        return Objects.equals(plainSchema, schemaUri.plainSchema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(plainSchema);
    }
}
