package com.calvitro.cdm.commons.oauth.exceptions;

/**
 * No valid access token could be had.
 */
public class AccessTokenRequestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessTokenRequestException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
