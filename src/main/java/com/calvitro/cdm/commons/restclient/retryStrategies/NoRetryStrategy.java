package com.calvitro.cdm.commons.restclient.retryStrategies;

import javax.ws.rs.core.Response;

import rx.functions.Func0;

/**
 * Empty implementation of {@link RetryStrategy} which does not apply any retry and calls only once.
 */
public class NoRetryStrategy implements RetryStrategy {

    @Override
    public Response retry(Func0<Response> requestCreator) {
        // The request is called exactly once, and any exception propagates unchanged.
        return requestCreator.call();
    }

    @Override
    public String toString() {
        return "NoRetryStrategy";
    }

}
