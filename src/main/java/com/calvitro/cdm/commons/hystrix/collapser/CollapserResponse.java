/*
 * Adapts one sub-response of a batch into a JAX-RS Response. The constructor copies the status and
 * headers into an ordinary built Response, and every status, header, link and cookie getter
 * delegates to it. The body stays in the sub-response and is converted with a shared Jackson
 * mapper on each read. Since no read consumes anything, the same instance can be read any number
 * of times and in different types.
 */
package com.calvitro.cdm.commons.hystrix.collapser;

import com.calvitro.cdm.commons.hystrix.collapser.model.SubResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

/**
 * The response of one collapsed call, made from its sub-response of the batch. It holds no stream,
 * so it may be cached and read by several callers: each read converts the body to the asked type.
 */
public class CollapserResponse extends Response {

    /**
     * A single mapper serves all instances; Jackson's ObjectMapper may be shared across threads
     * once configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SubResponse subResponse;
    /** Status and headers of the sub-response. */
    private final Response head;

    public CollapserResponse(final SubResponse subResponse) {
        this.subResponse = subResponse;
        final ResponseBuilder builder = Response.status(subResponse.getStatusCode());
        // Each header value gets its own header call, so a header with two values keeps both in
        // the built response.
        subResponse.getHeaders().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
        this.head = builder.build();
    }

    @Override
    public int getStatus() {
        return head.getStatus();
    }

    @Override
    public StatusType getStatusInfo() {
        return head.getStatusInfo();
    }

    @Override
    public Object getEntity() {
        // Returns the body exactly as the sub-response holds it, or null when it has none; no
        // conversion happens here.
        return subResponse.getBody().orElse(null);
    }

    @Override
    public boolean hasEntity() {
        return subResponse.getBody().isPresent();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T readEntity(final Class<T> entityType) {
        // Asking for String re-serializes the body as JSON text, e.g. a map body {a=1} reads as
        // {"a":1}, and an absent body reads as an empty string rather than null.
        if (String.class.equals(entityType)) {
            try {
                return (T) (hasEntity() ? MAPPER.writeValueAsString(getEntity()) : "");
            } catch (final JsonProcessingException e) {
                throw new ProcessingException("Cannot write the sub-response body as JSON", e);
            }
        }
        // Any other type is converted from the held object with Jackson, e.g. a map body into a
        // bean whose properties match its keys.
        return convert(MAPPER.constructType(entityType));
    }

    @Override
    public <T> T readEntity(final GenericType<T> entityType) {
        // Generic types keep their full type, e.g. List<Foo>, so elements become Foo rather than
        // staying maps; only a raw String takes the text route.
        return String.class.equals(entityType.getRawType()) ? readEntity((Class<T>) entityType.getRawType())
                : convert(MAPPER.constructType(entityType.getType()));
    }

    @Override
    public <T> T readEntity(final Class<T> entityType, final Annotation[] annotations) {
        // Annotations have no effect on the conversion.
        return readEntity(entityType);
    }

    @Override
    public <T> T readEntity(final GenericType<T> entityType, final Annotation[] annotations) {
        return readEntity(entityType);
    }

    private <T> T convert(final com.fasterxml.jackson.databind.JavaType type) {
        try {
            // convertValue maps the object through Jackson's tree model without producing text,
            // and an absent body converts to null. A type mismatch surfaces as
            // IllegalArgumentException and is rethrown as the ProcessingException that readEntity
            // callers expect.
            return MAPPER.convertValue(getEntity(), type);
        } catch (final IllegalArgumentException e) {
            throw new ProcessingException("Cannot read the sub-response body as " + type, e);
        }
    }

    @Override
    public boolean bufferEntity() {
        // the body is already held in memory
        return true;
    }

    @Override
    public void close() {
        // nothing to release; cached copies stay readable
    }

    @Override
    public MediaType getMediaType() {
        return head.getMediaType();
    }

    @Override
    public Locale getLanguage() {
        return head.getLanguage();
    }

    @Override
    public int getLength() {
        return head.getLength();
    }

    @Override
    public Set<String> getAllowedMethods() {
        return head.getAllowedMethods();
    }

    @Override
    public Map<String, NewCookie> getCookies() {
        return head.getCookies();
    }

    @Override
    public EntityTag getEntityTag() {
        return head.getEntityTag();
    }

    @Override
    public Date getDate() {
        return head.getDate();
    }

    @Override
    public Date getLastModified() {
        return head.getLastModified();
    }

    @Override
    public URI getLocation() {
        return head.getLocation();
    }

    @Override
    public Set<Link> getLinks() {
        return head.getLinks();
    }

    @Override
    public boolean hasLink(final String relation) {
        return head.hasLink(relation);
    }

    @Override
    public Link getLink(final String relation) {
        return head.getLink(relation);
    }

    @Override
    public Link.Builder getLinkBuilder(final String relation) {
        return head.getLinkBuilder(relation);
    }

    @Override
    public MultivaluedMap<String, Object> getMetadata() {
        return head.getMetadata();
    }

    @Override
    public MultivaluedMap<String, String> getStringHeaders() {
        return head.getStringHeaders();
    }

    @Override
    public String getHeaderString(final String name) {
        return head.getHeaderString(name);
    }
}
