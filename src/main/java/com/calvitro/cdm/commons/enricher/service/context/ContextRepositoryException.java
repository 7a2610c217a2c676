/*
 * Unchecked exception raised when a context read does not succeed, for example on a non-200
 * response.
 */
package com.calvitro.cdm.commons.enricher.service.context;

public class ContextRepositoryException extends RuntimeException {

    public ContextRepositoryException(String message) {
        super(message);
    }
}
