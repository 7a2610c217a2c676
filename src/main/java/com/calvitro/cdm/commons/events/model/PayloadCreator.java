/*
 * Builds outgoing event maps and decodes incoming ones. The create method puts the caller's
 * payload under context in an inner map, along with schema, operation, any trace values, and a
 * message entry that holds the payload as its own JSON string. Gson serializes that inner map into
 * a string stored under payload in the outer event, optionally next to a metadata map naming the
 * schema URL. decodePayload and getMessagePayload reverse this with json-simple: the first edits
 * its input in place, the second leaves it unchanged.
 */
package com.calvitro.cdm.commons.events.model;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.calvitro.cdm.commons.web.models.TracingAware;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.validator.constraints.NotEmpty;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

public class PayloadCreator {

    private static final Logger LOG = LoggerFactory.getLogger(PayloadCreator.class);

    public static final String PSH_PAYLOAD = "payload";
    public static final String PSH_METADATA = "metadata";
    public static final String PSH_METADATA_SCHEMA = "schema";

    public static final String PAYLOAD = "message";
    public static final String SCHEMA = "schema";
    public static final String OPERATION = "operation";
    public static final String CONTEXT_TRACE_ID = "contextTraceId";
    public static final String CONTEXT_TRACE_STARTED_AT = "contextTraceStartedAt";
    public static final String MESSAGE = "context";
    public static final String ID = "id";
    public static final String LOCATION = "location";
    public static final String CONSENT_REF_ID = "consentRefId";
    public static final String TENANT = "tenant";

    private Gson gson = new Gson();
    private String payloadSchemaUrl;

    /**
     * @deprecated Please use method with tracingAware argument.
     */
    @Deprecated
    public Observable<Map<String, Object>> create(final String schema, final String operation,
                                                 final Optional<String> contextTraceIdOption,
                                                 final Object srcPayload) {
        LOG.warn("DEPRECATED! Use create method that takes TracingAware argument");

        // Only the trace id is carried over; the started-at value stays null, so create omits
        // contextTraceStartedAt.
        TracingAware tracingAware = new TracingAware(contextTraceIdOption.orElse(null), null);

        return create(schema, operation, tracingAware, srcPayload);
    }

    /**
     * Creates the actual event Payload to be sent to communication broker
     *
     * @param schema        Specifies schema for validation.
     * @param operation operation to be done within
     *                  Defines the type of the event
     * @param tracingAware object containing tracing/logging data related to a request
     * @param srcPayload payload of this event
     * @return Built payload object as a map of strings to objects
     */
    public Observable<Map<String, Object>> create(final String schema, final String operation,
                                                 final TracingAware tracingAware,
                                                 final Object srcPayload) {

        // ImmutableMap rejects null values, so schema, operation and srcPayload must be non-null
        // or put throws NullPointerException. The trace entries are added only when they are
        // non-null.
        final ImmutableMap.Builder<String, Object> messageBuilder = ImmutableMap.<String, Object>builder()
                .put(MESSAGE, srcPayload)
                .put(SCHEMA, schema)
                .put(OPERATION, operation);

        // add tracing/logging data
        Optional.ofNullable(tracingAware.getContextTraceId())
                .ifPresent(traceId -> messageBuilder.put(CONTEXT_TRACE_ID, traceId));
        Optional.ofNullable(tracingAware.getContextTraceStartedAt())
                .ifPresent(startedAt -> messageBuilder.put(CONTEXT_TRACE_STARTED_AT, startedAt));

        final ImmutableMap<String, Object> message = messageBuilder.build();

        final ImmutableMap<String, Object> backCompatibilityMessage = addInternalPayload(message);

        // The whole inner map, including the already encoded message entry, becomes one JSON
        // string. As a result, the payload appears both as nested JSON under context and as an
        // escaped string inside message.
        final String encodedContext = gson.toJson(backCompatibilityMessage);
        final Map<String, Object> event = createEvent(encodedContext);

        LOG.trace("Created event ### : {}", event);
        return Observable.just(event);
    }

    private Map<String, Object> createEvent(final String encodedContext) {
        final ImmutableMap.Builder<String, Object> eventBuilder = ImmutableMap.<String, Object>builder()
                .put(PSH_PAYLOAD, encodedContext);

        // A blank or unset schema URL leaves out the metadata entry entirely.
        if (StringUtils.isNotBlank(payloadSchemaUrl)) {
            eventBuilder.put(PSH_METADATA, ImmutableMap.<String, String>of(PSH_METADATA_SCHEMA, payloadSchemaUrl));
        }

        return eventBuilder.build();
    }

    @Deprecated
    private ImmutableMap<String, Object> addInternalPayload(final ImmutableMap<String, Object> outerPayload) {
        final Object realPayload = outerPayload.get(MESSAGE);

        return ImmutableMap.<String, Object>builder()
                .putAll(outerPayload)
                .put(PAYLOAD, ImmutableMap.of(PSH_PAYLOAD, gson.toJson(realPayload)))
                .build();
    }

    /**
     * Decodes the whole message payload from a JSON string to a Map. It supports backward compatibility.
     *
     * @param message Whole message from a communication broker
     * @return Decoded message payload
     */
    public static Map decodePayload(@NotEmpty final Map message) {

        // When there is no payload entry, the message itself is treated as the payload level, and
        // its context entry is decoded in place.
        Map payloadMap = message;

        if (hasPayload(message)) {
            // The input map must be mutable, because its entries are replaced. If the payload does
            // not parse to a JSON object, it is overwritten with null and context decoding is
            // skipped.
            payloadMap = toJson(message.get(PSH_PAYLOAD));
            message.put(PSH_PAYLOAD, payloadMap);
        }

        if (hasMessage(payloadMap)) {
            final Map realMessage = toJson(payloadMap.get(MESSAGE));
            payloadMap.put(MESSAGE, realMessage);
        }

        return message;
    }

    /**
     * Strings are parsed with json-simple and other values pass through unchanged; the result is
     * returned only if it is a Map, otherwise null. For example, {"a":1} gives a map, while [1,2],
     * a number or malformed text gives null.
     */
    private static Map toJson(final Object valueToConvert) {
        Object value = valueToConvert;

        if (value instanceof String) {
            try {
                value = new JSONParser().parse((String) value);
            } catch (ParseException e) {
                LOG.debug("Unable to parse {}", value);
                return null;
            }
        }
        if (value instanceof Map) {
            return (Map) value;
        }

        LOG.debug("Unable to parse {}", value);
        return null;
    }

    /**
     * Gets message content (in the context field) as a Java Map.
     */
    static Map getMessagePayload(Map message) {
        // Unlike decodePayload, this leaves its argument untouched. It returns the parsed context;
        // or the payload level when that has no context entry; or the map itself when it has
        // neither; or null when a level fails to parse.
        Map messageToDecode = message;
        if (PayloadCreator.hasPayload(message)) {
            messageToDecode = toJson(messageToDecode.get(PayloadCreator.PSH_PAYLOAD));
        }
        if (PayloadCreator.hasMessage(messageToDecode)) {
            messageToDecode = toJson(messageToDecode.get(PayloadCreator.MESSAGE));
        }
        return messageToDecode;
    }

    static boolean hasPayload(final Map message) {
        return message != null && message.containsKey(PSH_PAYLOAD);
    }

    static boolean hasMessage(final Map message) {
        return message != null && message.containsKey(MESSAGE);
    }

    public static String getLocation(Map payload) {
        // An empty or invalid location is only logged at debug level and is still returned, so
        // callers must check it themselves.
        String location = StringEscapeUtils.unescapeJava((String) payload.get(LOCATION));
        if (StringUtils.isEmpty(location) || !isLocationValid(location)) {
            LOG.debug("Unable to get location from payload " + payload + " location: " + location);
        }
        return location;
    }

    public static boolean isLocationValid(String location) {
        try {
            URI.create(location).toURL();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setGson(final Gson gson) {
        this.gson = gson;
    }

    public void setPayloadSchemaUrl(String payloadSchemaUrl) {
        LOG.info("Setting payloadSchemaUrl={}", payloadSchemaUrl);
        this.payloadSchemaUrl = payloadSchemaUrl;
    }
}
