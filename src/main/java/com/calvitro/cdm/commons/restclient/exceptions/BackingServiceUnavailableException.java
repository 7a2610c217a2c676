package com.calvitro.cdm.commons.restclient.exceptions;

/** Thrown when a backing service is unavailable */
public class BackingServiceUnavailableException extends RuntimeException {

    /**
     * Constructor
     * 
     * @param responseMessage
     *            the response message
     */
    public BackingServiceUnavailableException(String responseMessage) {
        // Unchecked, so it can be thrown from inside command lambdas without being declared.
        super(responseMessage);
    }
}
