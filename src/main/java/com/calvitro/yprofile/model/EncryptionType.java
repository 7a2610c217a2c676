/*
 * Lists the encryption types with the string each is written as in JSON and maps strings back to
 * types; the Jackson annotations route both directions through the two mapper classes.
 */
package com.calvitro.yprofile.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.calvitro.yprofile.model.mappers.EncryptionTypeDeserializer;
import com.calvitro.yprofile.model.mappers.EncryptionTypeSerializer;

import java.util.Arrays;
import java.util.Optional;

@JsonSerialize(using = EncryptionTypeSerializer.class)
@JsonDeserialize(using = EncryptionTypeDeserializer.class)
public enum EncryptionType {

    Y_PROFILE("yProfile"),
    TENANT("tenant"),
    USER("user");

    private final String value;

    EncryptionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches ignoring case, so "YPROFILE" finds Y_PROFILE; an unknown or null value gives an
     * empty Optional.
     */
    public static Optional<EncryptionType> of(String value) {
        return Arrays.asList(EncryptionType.values())
                     .stream()
                     .filter(t -> t.getValue().equalsIgnoreCase(value))
                     .findFirst();
    }

}
