/*
 * Keeps a set of request headers in an immutable object tied to the current Hystrix request
 * context, so code running later in the same request can read them back. A Builder collects
 * headers one by one, by copying an existing instance, or by pulling a fixed list of names from a
 * Jersey ContainerRequest, and build() freezes them. storeInHystrixContext puts the instance into
 * one static HystrixRequestVariableDefault, and the static accessors read it back; both rely on a
 * Hystrix request context being active on the current thread.
 */
package com.calvitro.cdm.commons.web.models;

import com.google.common.collect.ImmutableList;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableDefault;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.glassfish.jersey.server.ContainerRequest;
import org.springframework.util.Assert;

/**
 * <p>Immutable holder of a fixed set of headers from the incoming request, stored in the
 * Hystrix request context.</p>
 */
public class RequestContextVariable {

    /**
     * Names copied by withHeadersAutoPropagated and kept by getDefaultPropagatedReqHeaders;
     * hybris-request-id and hybris-hop, which of() sets, are not listed, so that filter drops
     * them.
     */
    private static List<String> HEADERS_AUTO_PROPAGATED = ImmutableList.of("consent-reference", "hybris-tenant", "hybris-context-trace-id", "hybris-context-trace-started-at");

    /**
     * One static slot shared by every instance; the value it holds is per Hystrix request context,
     * not global.
     */
    private static final HystrixRequestVariableDefault<RequestContextVariable> currentHystrixRequestContextVariable = new HystrixRequestVariableDefault<>();

    /**
     * Returns null when nothing has been stored in the current context; currentRequestContext
     * wraps the same lookup in an Optional.
     */
    public static RequestContextVariable getCurrentRequestContextVar() {
        return currentHystrixRequestContextVariable.get();
    }

    public static Optional<RequestContextVariable> currentRequestContext() {
        return Optional.ofNullable(currentHystrixRequestContextVariable.get());
    }

    /**
     * Defaults to true and is carried unchanged into any builder made from this instance.
     */
    public boolean isAutoClose() {
        return autoClose;
    }

    /**
     * Holds only the request-id and hop headers; a null argument leaves that header out rather
     * than storing null, and autoClose takes the default true.
     */
    public static RequestContextVariable of(final String requestId, final String requestHop) {
        return RequestContextVariable.builder()
                .withHeader("hybris-request-id", requestId)
                .withHeader("hybris-hop", requestHop)
                .build();
    }

    /**
     * Instantiate a <em>new</em> builder out of the given request context variable.
     *
     * @param requestContextVariable from which an instance of this class will be created again.
     */
    public static RequestContextVariable.Builder builder(final RequestContextVariable requestContextVariable) {
        return new RequestContextVariable.Builder(requestContextVariable);
    }

    /**
     * An empty Optional gives the same starting point as builder(): no headers and autoClose true.
     */
    public static RequestContextVariable.Builder builder(final Optional<RequestContextVariable> requestContextVariable) {
        return new RequestContextVariable.Builder(requestContextVariable);
    }

    public static RequestContextVariable.Builder builder() {
        return new RequestContextVariable.Builder();
    }

    /**
     * Replaces any variable stored earlier in the same request context.
     */
    public void storeInHystrixContext() {
        currentHystrixRequestContextVariable.set(this);
    }

    private final Map<String, Object> headers;
    private final boolean autoClose;

    /**
     * build() already passes a read-only view, so the map cannot be changed through this instance.
     */
    private RequestContextVariable(final Map<String, Object> headers, boolean autoClose) {
        Assert.notNull(headers, "headers must not be null");

        this.headers = headers;
        this.autoClose = autoClose;
    }

    /**
     * <p>Keeps only the headers whose keys are listed in {@link #HEADERS_AUTO_PROPAGATED}.</p>
     *
     * @return subset of headers that are propagated by default
     */
    public Map<String, Object> getDefaultPropagatedReqHeaders() {
        // Builds a new map on each call. Example: headers {hybris-tenant=t1, hybris-hop=2} yield
        // {hybris-tenant=t1}, since hybris-hop is not in the list; toMap cannot meet a null value
        // here because the builder never stores one.
        return headers.entrySet().stream().filter(header -> HEADERS_AUTO_PROPAGATED.contains(header.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public Map<String, Object> getHeaders() {
        return Collections.unmodifiableMap(headers);
    }

    /**
     * An absent header yields null.
     */
    public String getHybrisRequestId() {
        return Objects.toString(headers.get("hybris-request-id"), null);
    }

    /**
     * Like the request id, null when the header was never set.
     */
    public String getHybrisHop() {
        return Objects.toString(headers.get("hybris-hop"), null);
    }

    /**
     * Mutable collector of headers and the autoClose flag; each with-method returns this so calls
     * can be chained before build().
     */
    public static final class Builder {

        private static final boolean DEFAULT_AUTO_CLOSE = true;

        private Map<String, Object> headers;
        private boolean autoClose;

        private Builder() {
            this.headers = new HashMap<>();
            this.autoClose = DEFAULT_AUTO_CLOSE;
        }

        /**
         * Copies the source headers into a new HashMap, so headers added here never change the
         * source instance; a null source fails with NullPointerException at getHeaders().
         */
        private Builder(final RequestContextVariable requestContextVariable) {
            this.headers = new HashMap<>(requestContextVariable.getHeaders());
            this.autoClose = requestContextVariable.isAutoClose();
        }

        private Builder(final Optional<RequestContextVariable> requestContextVariable) {
            this.headers = requestContextVariable.map(variable -> new HashMap<>(variable.getHeaders())).orElse(new HashMap<>());
            this.autoClose = requestContextVariable.map(RequestContextVariable::isAutoClose).orElse(DEFAULT_AUTO_CLOSE);
        }

        public Builder withHeader(final String headerKey, final String headerValue) {
            addNotNull(headerKey, headerValue);
            return this;
        }

        /**
         * A null value is skipped, so a missing header leaves any value already stored under that
         * key untouched.
         */
        private void addNotNull(final String headerKey, final String headerValue) {
            if (headerValue != null) {
                this.headers.put(headerKey, headerValue);
            }
        }

        /**
         * getHeaderString returns null for an absent header, which addNotNull skips, and joins
         * several values of one header with commas.
         */
        public Builder withHeadersAutoPropagated(final ContainerRequest request) {
            HEADERS_AUTO_PROPAGATED.forEach(headerKey -> addNotNull(headerKey,
                            request.getHeaderString(headerKey)));
            return this;
        }

        public Builder withAutoClose(boolean autoClose) {
            this.autoClose = autoClose;
            return this;
        }

        /**
         * The map is wrapped, not copied, so headers added to this builder afterwards also appear
         * in instances it has already built.
         */
        public RequestContextVariable build() {
            return new RequestContextVariable(Collections.unmodifiableMap(this.headers), this.autoClose);
        }
    }

}
