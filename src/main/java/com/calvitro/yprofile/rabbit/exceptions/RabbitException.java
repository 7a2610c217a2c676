/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package com.calvitro.yprofile.rabbit.exceptions;

public class RabbitException extends RuntimeException {
    public RabbitException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
