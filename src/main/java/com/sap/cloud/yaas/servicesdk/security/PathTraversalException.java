package com.sap.cloud.yaas.servicesdk.security;

import javax.ws.rs.NotFoundException;

/**
 * A requested path that is rejected or does not exist; answers 404.
 */
public class PathTraversalException extends NotFoundException {

    private static final long serialVersionUID = 1L;

    public PathTraversalException(final String message) {
        super(message);
    }

    public PathTraversalException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
