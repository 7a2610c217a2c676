/*
 * Passes an error emitted by an Rx pipeline to a suspended JAX-RS AsyncResponse, so that the
 * client receives an error response instead of waiting. An InvocationTargetException is first
 * unwrapped to the exception it carries. If the response is no longer suspended, the error is only
 * logged. A failure while resuming is also logged and not rethrown.
 */
package com.calvitro.cdm.commons.web;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.container.AsyncResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

/**
 * Callback that implements a safety net by catching any failure that occurs during request processing, resuming
 * {@link AsyncResponse} with exceptions.
 */
public class ErrorCallback implements Action1<Throwable> {

    private static final Logger LOG = LoggerFactory.getLogger(ErrorCallback.class);
    private final AsyncResponse asyncResponse;

    public ErrorCallback(final AsyncResponse asyncResponse) {
        this.asyncResponse = asyncResponse;
    }

    @Override
    public void call(Throwable e) {
        // A response that has already been resumed or cancelled is no longer suspended, so the
        // error can only be logged.
        if (asyncResponse.isSuspended()) {
            if (e instanceof InvocationTargetException) {
                // unwrap reflective invocation failures before resuming
                final Throwable exception = ((InvocationTargetException) e).getTargetException();
                LOG.error("Got error " + exception + " > " + exception.getMessage());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Error stack trace : ", exception);
                }
                resume(exception);
            } else {
                LOG.error("Got error " + e + " > " + e.getMessage());
                resume(e);
            }
        } else {
            LOG.error("Got special error " + e + " > " + e.getMessage());
        }
    }

    private void resume(final Throwable exception) {
        // Catches every Throwable so that a failure in resume never propagates back to whoever
        // invoked call.
        try {
            asyncResponse.resume(exception);
        } catch (final Throwable t) {
            LOG.error(" Error resuming " + t.getLocalizedMessage());
            // The stack trace is written only when trace logging is enabled.
            if (LOG.isTraceEnabled()) {
                LOG.error("Error resuming", t);
            }
        }
    }
}
