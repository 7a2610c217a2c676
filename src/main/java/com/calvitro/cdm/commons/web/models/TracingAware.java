/*
 * Immutable value holding the trace id and trace start headers, which JAX-RS injects through the
 * constructor parameters. Both stay raw strings with no validation, so either is null when its
 * header is missing. equals and hashCode compare both fields, so two instances built from the same
 * trace headers are equal.
 */
package com.calvitro.cdm.commons.web.models;

import java.util.Objects;

import javax.ws.rs.HeaderParam;

public class TracingAware {

    /**
     * These two header names also appear in RequestContextVariable's auto-propagated list.
     */
    public static final String HYBRIS_CONTEXT_TRACE_ID_HEADER_NAME = "hybris-context-trace-id";
    public static final String HYBRIS_CONTEXT_TRACE_STARTED_AT_HEADER_NAME = "hybris-context-trace-started-at";

    private final String contextTraceId;

    private final String contextTraceStartedAt;

    public TracingAware(
            @HeaderParam(HYBRIS_CONTEXT_TRACE_ID_HEADER_NAME)
            String contextTraceId,
            @HeaderParam(HYBRIS_CONTEXT_TRACE_STARTED_AT_HEADER_NAME)
            String contextTraceStartedAt) {
        this.contextTraceId = contextTraceId;
        this.contextTraceStartedAt = contextTraceStartedAt;
    }

    public String getContextTraceId() {
        return contextTraceId;
    }

    public String getContextTraceStartedAt() {
        return contextTraceStartedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares classes exactly rather than with instanceof, so an instance of a subclass never
        // equals a plain TracingAware.
        if (o == null || getClass() != o.getClass()) return false;

        TracingAware that = (TracingAware) o;

        return Objects.equals(contextTraceId, that.contextTraceId) &&
                Objects.equals(contextTraceStartedAt, that.contextTraceStartedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contextTraceId, contextTraceStartedAt);
    }
}
