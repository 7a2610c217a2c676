package com.calvitro.cdm.commons.service.exceptions;

/**
 * An unexpected failure of the service; answers 500.
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(final String message) {
        super(message);
    }
}
