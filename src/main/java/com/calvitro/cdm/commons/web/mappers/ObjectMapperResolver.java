/*
 * Supplies one configured Jackson ObjectMapper to JAX-RS for every type, and a lazily created
 * shared mapper to code that calls getObjectMapper statically.
 */
package com.calvitro.cdm.commons.web.mappers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JSR310Module;

import javax.ws.rs.ext.ContextResolver;

/**
 * {@link ObjectMapper} resolver for CDM.
 * 
 */
public class ObjectMapperResolver
        implements
        ContextResolver<ObjectMapper> {

    /**
     * Holder idiom: INSTANCE is built on the first getObjectMapper call, and class initialisation
     * ensures it is created once across threads. It is a separate object from any resolver the
     * runtime creates, though it is configured the same way.
     */
    private static class ObjectMapperHolder {

        private static final ObjectMapperResolver INSTANCE = new ObjectMapperResolver();

    }

    private final ObjectMapper mapper;

    public ObjectMapperResolver() {
        mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.registerModule(new JSR310Module());
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static final ObjectMapper getObjectMapper() {
        return ObjectMapperHolder.INSTANCE.mapper;
    }

    @Override
    public ObjectMapper getContext(final Class<?> type) {

        return mapper;

    }
}
