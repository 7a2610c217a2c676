package com.calvitro.cdm.commons.service.exceptions;

/**
 * A requested resource does not exist; answers 404.
 */
public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(final String message) {
        super(message);
    }
}
