/*
 * Immutable holder of the raw token text; nothing here checks that it is non-null or well-formed.
 */
package com.calvitro.cdm.commons.oauth;

/**
 * An OAuth 2.0 access token.
 */
public class AccessToken {

    private final String value;

    public AccessToken(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
