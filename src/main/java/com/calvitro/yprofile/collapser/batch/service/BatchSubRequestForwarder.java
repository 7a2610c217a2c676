/*
 * Sends single sub-requests over HTTP through one JAX-RS client that is built in the constructor
 * and reused by both call overloads. The client applies connect and read timeouts, does not follow
 * redirects, uses Jackson for JSON, and forces JSON Accept and Content-Type headers on every
 * request. Optional basic authentication credentials are parsed once and registered on that same
 * client.
 */
package com.calvitro.yprofile.collapser.batch.service;

import com.google.common.base.Preconditions;
import com.calvitro.cdm.commons.web.mappers.ObjectMapperResolver;

import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchSubRequestForwarder {

    private static final Logger LOG = LoggerFactory.getLogger(BatchSubRequestForwarder.class);

    private Client client;

    /**
     * Timeouts go straight into Jersey's client properties, which are in milliseconds. A blank
     * credential string leaves basic auth off, and a malformed one makes construction throw.
     */
    public BatchSubRequestForwarder(final int connectionTimeout, final int readTimeout, final String basicAuthCredentials) {
        this.client = createClient(connectionTimeout, readTimeout);

        final Optional<Pair<String, String>> credentials = extractCredentials(basicAuthCredentials);
        credentials.ifPresent(c -> {
            final HttpAuthenticationFeature basicAuthFeature = HttpAuthenticationFeature.basic(c.getLeft(), c.getValue());
            client.register(basicAuthFeature);
        });
    }

    /**
     * A blank path throws IllegalArgumentException and null headers become an empty map. The
     * method string is passed as given, and the response is returned whatever its status.
     */
    public Response call(
            final String path,
            final MultivaluedMap<String, Object> headers,
            final String method) {
        LOG.debug("Calling method: {}, path: {}, headers: {}", method, path, headers);

        Preconditions.checkArgument(StringUtils.isNotBlank(path), "Path must be given");

        return client
                .target(path)
                .request()
                .headers(headers != null ? headers : new MultivaluedHashMap<>())
                .method(method);
    }

    /**
     * Same as the body-less overload, but the body is wrapped with Entity.json and serialized by
     * the registered Jackson provider.
     */
    public Response call(
            final String path,
            final MultivaluedMap<String, Object> headers,
            final String method,
            final Object body) {
        LOG.debug("Calling method: {}, path: {}, headers: {}, body: {}", method, path, headers, body);

        Preconditions.checkArgument(StringUtils.isNotBlank(path), "Path must be given");

        return client
                .target(path)
                .request()
                .headers(headers != null ? headers : new MultivaluedHashMap<>())
                .method(method, Entity.json(body));
    }

    /**
     * With FOLLOW_REDIRECTS false, 3xx responses come back unchanged. The two filters run on every
     * request, and putSingle replaces any Accept or Content-Type the sub-request carried, so both
     * are always application/json, even for calls without a body.
     */
    private Client createClient(final int connectionTimeout, final int readTimeout) {
        return ClientBuilder.newBuilder().build()
                .property(ClientProperties.CONNECT_TIMEOUT, connectionTimeout)
                .property(ClientProperties.READ_TIMEOUT, readTimeout)
                .property(ClientProperties.FOLLOW_REDIRECTS, false)
                .register(JacksonFeature.class)
                .register(ObjectMapperResolver.class)
                .register((ClientRequestFilter) ctx -> ctx.getHeaders().putSingle(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON))
                .register((ClientRequestFilter) ctx -> ctx.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON));
    }

    /**
     * Only the text before the first space is used, and it must split on ':' into exactly two
     * parts. Example: "user:pass extra" gives user and pass, while "user", "user:" or "a:b:c"
     * throws IllegalArgumentException.
     */
    private Optional<Pair<String, String>> extractCredentials(final String basicAuthCredentials) {
        if (StringUtils.isBlank(basicAuthCredentials)) {
            return Optional.empty();
        }

        String[] pairs = basicAuthCredentials.split(" ");
        String[] pair = pairs[0].split(":");

        if (pair.length == 2) {
            return Optional.of(Pair.of(pair[0], pair[1]));
        }

        throw new IllegalArgumentException(" Invalid basic auth credentials");
    }
}
