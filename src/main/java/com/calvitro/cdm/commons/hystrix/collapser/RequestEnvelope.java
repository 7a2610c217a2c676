/*
 * Pairs a sub-request with the id that Collapser uses as its key in the batch body and to match
 * each sub-response back to its caller. The one-argument constructor picks a random UUID as the
 * id.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.collapser.model.SubRequest;

import java.util.UUID;

public class RequestEnvelope {

    private final String requestId;
    private final SubRequest subRequest;

    public RequestEnvelope(String requestId, SubRequest subRequest) {
        this.requestId = requestId;
        this.subRequest = subRequest;
    }

    public RequestEnvelope(SubRequest subRequest) {
        this(UUID.randomUUID().toString(), subRequest);
    }

    public String getRequestId() {
        return requestId;
    }

    public SubRequest getSubRequest() {
        return subRequest;
    }
}
