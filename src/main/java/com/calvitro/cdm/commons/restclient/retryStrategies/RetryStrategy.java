package com.calvitro.cdm.commons.restclient.retryStrategies;

import javax.ws.rs.core.Response;

import rx.functions.Func0;

/**
 * Retrying strategy to apply for provided requests
 * 
 */
public interface RetryStrategy {

    /**
     * The request may be invoked several times, and each invocation should send a new request.
     */
    Response retry(Func0<Response> request);
}
