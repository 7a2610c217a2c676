/*
 * Pairs each error category with an HTTP status code and a lowercase type string, so an error
 * response can carry both from one constant. Several constants share a status (BAD_PAYLOAD_SYNTAX
 * and VALIDATAION_VIOLATION both give 400), so only the type string tells them apart.
 */
package com.calvitro.cdm.commons.web.models;

import org.springframework.http.HttpStatus;

public enum CommonErrorTypes {
    BAD_PAYLOAD_SYNTAX(HttpStatus.BAD_REQUEST.value(), "bad_payload_syntax"),
    VALIDATAION_VIOLATION(HttpStatus.BAD_REQUEST.value(), "validation_violation"),
    INTERNAL_SERVICE_ERROR(HttpStatus.INTERNAL_SERVER_ERROR.value(), "internal_service_error"),
    SERVICE_TEMPORARILY_UNAVAILABLE(HttpStatus.SERVICE_UNAVAILABLE.value(), "service_temporarily_unavailable"),
    RESOURCE_CONFLICT(HttpStatus.CONFLICT.value(), "conflict_resource"),
    TOO_MANY_REQUESTS(HttpStatus.TOO_MANY_REQUESTS.value(), "too_many_requests"),
    RESOURCE_NOT_FOUND(HttpStatus.NOT_FOUND.value(), "element_resource_non_existing"),
    FORBIDDEN(HttpStatus.FORBIDDEN.value(), "insufficient_permissions");

    private String type;
    private int status;

    /**
     * Arguments come status first, then type, which is the order each constant above passes them
     * in.
     */
    CommonErrorTypes(int status, String type) {
        this.type = type;
        this.status = status;
    }
    public String getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }
}
