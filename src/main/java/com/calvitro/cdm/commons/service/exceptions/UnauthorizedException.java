package com.calvitro.cdm.commons.service.exceptions;

/**
 * The caller may not do what it asked; answers 403.
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(final String message) {
        super(message);
    }
}
