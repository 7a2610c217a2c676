/*
 * An unchecked exception used for collapsing failures such as tenant checks, configuration
 * mismatches and batch HTTP errors.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

public class CollapserException extends RuntimeException {

    public CollapserException(String message) {
        super(message);
    }

    public CollapserException(String message, Throwable cause) {
        super(message, cause);
    }
}
