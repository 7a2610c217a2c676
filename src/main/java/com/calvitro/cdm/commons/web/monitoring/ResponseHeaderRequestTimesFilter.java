/*
 * Times each request by storing its arrival time as a request property in the request filter,
 * then, in the response filter, adding the elapsed milliseconds as a response header. The request
 * filter has to run first; if the property is missing or is not a Long, the response goes out
 * without the header.
 */
package com.calvitro.cdm.commons.web.monitoring;

import java.io.IOException;
import java.util.Optional;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

public class ResponseHeaderRequestTimesFilter implements ContainerRequestFilter, ContainerResponseFilter {

    private static final String HYBRIS_REQUEST_TIME = "hybris-request-time";

    private Optional<Long> getStartTime(final ContainerRequestContext requestContext) {
        final Object requestTime = requestContext.getProperty(HYBRIS_REQUEST_TIME);
        if (requestTime instanceof Long) {
            try {
                return Optional.of((Long) requestTime);
            } catch (Throwable e) {
                //do nothing
            }
        }
        return Optional.empty();
    }

    /**
     * Milliseconds between the stored start time and now.
     */
    private long getDuration(final long start) {
        return System.currentTimeMillis() - start;
    }

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) throws IOException {
        getStartTime(requestContext).ifPresent(entryTime -> decorateResponse(getDuration(entryTime), responseContext));
    }

    private void decorateResponse(final Long duration, final ContainerResponseContext containerResponse) {
        if (containerResponse != null && containerResponse.getHeaders() != null) {
            // add appends a value, so any existing values for this header are kept alongside the
            // new one.
            containerResponse.getHeaders().add(JerseyPerformanceMonitoringFeature.HYBRIS_RESPONSE_TIME, duration);
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Runs before the resource method; the value stored here is the start time that
        // getStartTime reads back.
        requestContext.setProperty(HYBRIS_REQUEST_TIME, System.currentTimeMillis());
    }
}
