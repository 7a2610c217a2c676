package com.calvitro.cdm.commons.service.exceptions;

/**
 * A resource conflicts with the current state; answers 409.
 */
public class ResourceConflictException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceConflictException(final String message) {
        super(message);
    }
}
