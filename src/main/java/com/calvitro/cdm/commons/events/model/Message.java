/*
 * Wraps one event map together with a key and a consumption time, and pulls out the fields used
 * for routing. The constructor reads schema, operation and the two trace values from the map's
 * payload sub-map, and tenant from its top level. It then replaces the map with the content
 * returned by PayloadCreator.getMessagePayload, so getMsg and getPayload expose the inner content
 * rather than the envelope. A present map must carry a non-empty tenant. An absent map gives a
 * message whose extracted fields are null or empty.
 */
package com.calvitro.cdm.commons.events.model;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Message {
    private static final Logger LOG = LoggerFactory.getLogger(Message.class);

    private final Optional<Map> msg;
    private final Serializable key;
    //consumption time
    private final long consumptionTime;

    private final String schema;
    private final String tenant;
    private final String operation;
    private final String metamodelRelativeSchemaPattern;

    private final Optional<String> contextTraceId;
    private final Optional<String> contextTraceStartedAt;

    /*
    Message is a kind of wrapper of the real message.
    Real message is in field msg. It may be empty.
    msg is Message represented as a map
     */
    public Message(long consumptionTime, Serializable key, Optional<? extends Map> msg) {
        this(consumptionTime, key, msg, "");
    }

    public Message(long consumptionTime, Serializable key, Optional<? extends Map> msg, String metamodelRelativeSchemaPattern) {
        try {
            this.consumptionTime = consumptionTime;
            this.key = key;
            // The payload entry must already be a Map, as decodePayload leaves it. If it is still
            // an encoded String, the cast in getString throws and the constructor fails.
            this.schema = msg.flatMap(m -> Optional.ofNullable(getString(m, PayloadCreator.PSH_PAYLOAD, PayloadCreator.SCHEMA)))
                    .orElse(null);
            this.tenant = msg.flatMap(m -> Optional.ofNullable(getString(m, PayloadCreator.TENANT)))
                    .orElse(null);
            this.operation = msg.flatMap(m -> Optional.ofNullable(getString(m, PayloadCreator.PSH_PAYLOAD, PayloadCreator.OPERATION)))
                    .orElse(null);

            this.contextTraceId = msg.flatMap(m -> getOptionalValue(m, PayloadCreator.PSH_PAYLOAD, PayloadCreator.CONTEXT_TRACE_ID));
            this.contextTraceStartedAt = msg.flatMap(m -> getOptionalValue(m, PayloadCreator.PSH_PAYLOAD, PayloadCreator.CONTEXT_TRACE_STARTED_AT));

            // If the payload or context entry cannot be turned into a Map, this becomes empty even
            // though a map was given, so a message can pass the tenant check with no content. When
            // there is no context entry, the payload map itself is kept.
            this.msg = msg.flatMap(m -> Optional.ofNullable(PayloadCreator.getMessagePayload(m)));

            // Because this check is inside the try, a failure is logged with the raw map and
            // rethrown wrapped in a RuntimeException. Any ClassCastException from the casts above
            // is handled the same way.
            Preconditions.checkArgument(!msg.isPresent() || StringUtils.isNotEmpty(tenant), "tenant must NOT be empty inside message");
        } catch (Exception e) {
            LOG.error("#msg# Error creating message " + (msg.isPresent() ? msg.get().toString() : "<empty>"), e);
            throw new RuntimeException("#msg# Error creating message ", e);
        }
        this.metamodelRelativeSchemaPattern = metamodelRelativeSchemaPattern;
    }

    private String getString(Map<String, Object> map, String propertyName) {
        return (String) map.get(propertyName);
    }

    /**
     * Returns null when either level is missing. A non-Map first level or a non-String second
     * level throws ClassCastException.
     */
    private String getString(Map<String, Object> map, String propertyName, String subPropertyName) {
        return (String) Optional.ofNullable((Map<String, Object>) map.get(propertyName))
                .flatMap(m -> Optional.ofNullable(m.get(subPropertyName)))
                .orElse(null);
    }

    /**
     * The cast to T is unchecked, so the value's type is not verified here.
     */
    private <T> Optional<T> getOptionalValue(Map<String, Object> map, String propertyName, String subPropertyName) {
        return Optional.ofNullable((Map<String, Object>) map.get(propertyName))
                .flatMap(m -> Optional.ofNullable((T) m.get(subPropertyName)));
    }

    /*
    IMPORTANT: if msg is empty, this method will return null!!
     */
    public Map getPayload() {
        return this.getMsg().orElse(null);
    }

    public Optional<Map> getMsg() {
        return msg;
    }

    public Serializable getKey() {
        return key;
    }

    public long getConsumptionTime() {
        return consumptionTime;
    }

    public String getSchema() {
        return schema;
    }

    public String getRelativeSchema() {
        // Removes only the first match of the pattern, which is treated as a regular expression.
        // For example, schema "base/orders/v1" with pattern "^base/" gives "orders/v1". A null
        // schema stays null.
        return schema != null ? schema.replaceFirst(metamodelRelativeSchemaPattern, ""): schema;
    }

    public String getTenant() {
        return tenant;
    }

    public String getOperation() {
        return operation;
    }

    public static Message empty(long consumptionTime, Serializable key) {
        Optional<JSONObject> empty = Optional.empty();
        // With an empty Optional the tenant check passes, so this always succeeds and leaves
        // schema, tenant and operation null.
        return new Message(consumptionTime, key, empty, "");
    }

    /**
     * Keeps only the consumption time and key of the given message; the content, the extracted
     * fields and the schema pattern are dropped.
     */
    public static Message emptyFrom(Message message) {
        Optional<JSONObject> empty = Optional.empty();
        return new Message(
                message.getConsumptionTime(),
                message.getKey(),
                empty,
                ""
        );
    }

    public String getConsentReference() {
        // Read from the decoded content rather than the envelope, and cast to String, so a
        // non-String value throws ClassCastException.
        return (String) msg.flatMap(m -> Optional.ofNullable(m.get(PayloadCreator.CONSENT_REF_ID)))
                .orElse(null);
    }

    public Optional<String> getContextTraceId() {
        return contextTraceId;
    }

    public Optional<String> getContextTraceStartedAt() {
        return contextTraceStartedAt;
    }

    @Override
    public String toString() {
        return "Message{" +
                "msg=" + msg +
                ", key=" + key +
                ", consumptionTime=" + consumptionTime +
                ", schema='" + schema + '\'' +
                ", tenant='" + tenant + '\'' +
                ", operation='" + operation + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        // Equality and hashCode cover the schema pattern but not the two trace values, so messages
        // that differ only in trace data are equal.
        return Objects.equals(consumptionTime, message.consumptionTime) &&
                Objects.equals(msg, message.msg) &&
                Objects.equals(key, message.key) &&
                Objects.equals(schema, message.schema) &&
                Objects.equals(tenant, message.tenant) &&
                Objects.equals(operation, message.operation) &&
                Objects.equals(metamodelRelativeSchemaPattern, message.metamodelRelativeSchemaPattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(msg, key, consumptionTime, schema, tenant, operation, metamodelRelativeSchemaPattern);
    }
}
