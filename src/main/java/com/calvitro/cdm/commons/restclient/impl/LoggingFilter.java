/*
 * A JAX-RS client filter that logs each outgoing request and each incoming response at info level
 * on the logger it is given. With printEntity set, the request entity is logged as its toString,
 * and the response body is read fully and then put back for the caller.
 */
package com.calvitro.cdm.commons.restclient.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Logs each request (method, URI, headers) and its response (status, headers), with the entities
 * when asked to.
 */
public class LoggingFilter implements ClientRequestFilter, ClientResponseFilter {

    private final Logger logger;
    private final boolean printEntity;

    public LoggingFilter(final Logger logger, final boolean printEntity) {
        this.logger = logger;
        this.printEntity = printEntity;
    }

    @Override
    public void filter(final ClientRequestContext request) {
        // The request entity is the Java object before serialization, so its toString is logged,
        // not the bytes sent.
        logger.info("Sending {} {} headers: {}{}", request.getMethod(), request.getUri(), request.getStringHeaders(),
                printEntity && request.hasEntity() ? " entity: " + request.getEntity() : "");
    }

    @Override
    public void filter(final ClientRequestContext request, final ClientResponseContext response) throws IOException {
        String entity = "";
        // The whole body is held in memory and decoded as UTF-8, whatever charset the response
        // declares.
        if (printEntity && response.hasEntity()) {
            // the stream is read here, so the caller gets a copy of it
            final byte[] bytes;
            try (InputStream in = response.getEntityStream()) {
                bytes = IOUtils.toByteArray(in);
            }
            response.setEntityStream(new ByteArrayInputStream(bytes));
            entity = " entity: " + new String(bytes, StandardCharsets.UTF_8);
        }
        logger.info("Received {} for {} {} headers: {}{}", response.getStatus(), request.getMethod(), request.getUri(),
                response.getHeaders(), entity);
    }
}
