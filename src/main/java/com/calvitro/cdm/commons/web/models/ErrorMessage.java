/*
 * Mutable bean with a default constructor and a getter and setter per field, so a JSON mapper can
 * write and read it; until set, status is 0 and message and type are null.
 */
package com.calvitro.cdm.commons.web.models;

/**
 * The error contract: the JSON body of every error response.
 */
public class ErrorMessage {

    private int status;
    private String message;
    private String type;

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }
}
