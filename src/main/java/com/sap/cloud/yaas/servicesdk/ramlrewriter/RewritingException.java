/*
 * As an IOException subclass it passes through stream methods that declare IOException, and
 * callers can still catch it alone to fall back.
 */
package com.sap.cloud.yaas.servicesdk.ramlrewriter;

import java.io.IOException;

/**
 * A RAML could not be rewritten.
 */
public class RewritingException extends IOException {

    private static final long serialVersionUID = 1L;

    public RewritingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
