/*
 * Enriches messages by fetching context data for each message's payload location from a
 * ContextRepository, then passing the message and that data to an EventsProcessor. Both
 * collaborators are injected through required setters. processMessage is the base-class hook. A
 * message without a payload becomes an empty message, and a message without a body or without
 * context data is passed on unchanged. It also supplies consent reference and tenant as extra
 * context variables.
 */
package com.calvitro.cdm.commons.enricher.service;

import com.google.common.collect.ImmutableMap;
import com.calvitro.cdm.commons.enricher.service.context.ContextRepository;
import com.calvitro.cdm.commons.events.AbstractInternalEventProcessor;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.model.PayloadCreator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;

import rx.Observable;

public class EnricherInternalEventProcessor extends AbstractInternalEventProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(EnricherInternalEventProcessor.class);

    private ContextRepository contextRepository;
    private EventsProcessor eventsProcessor;

    @Override
    protected Observable<Message> processMessage(Message message) {
        Map payload = message.getPayload();
        if (payload != null) {
            String location = PayloadCreator.getLocation(payload);
            // The location is read from the payload by PayloadCreator. The repository lookup is
            // asynchronous, and flatMap sends each data map it emits to processContextData, so the
            // result completes only after both the repository and the processor do.
            return contextRepository.getSourceData(message.getTenant(), location).flatMap(contextData -> processContextData(message, contextData));
        }
        LOG.error("!!!! NO PSH_PAYLOAD FOUND : MESSAGE {}", message);
        // No error is raised here; an empty message carrying the original consumption time and key
        // is emitted instead.
        return Observable.just(Message.empty(message.getConsumptionTime(), message.getKey()));
    }

    private Observable<Message> processContextData(Message message, Map<String, Object> contextData) {
        // DefaultContextRepository emits null for an invalid location, which arrives here as
        // contextData == null. Such messages, and those without a body, are returned as they are.
        if (message.getMsg().isPresent() && contextData != null) {
            LOG.debug("Calling message processor in thread {}", Thread.currentThread().getName());
            return eventsProcessor.process(message, contextData);
        }
        LOG.info("Empty message. No processing {} ", message);
        return Observable.just(message);
    }

    @Override
    protected ImmutableMap<String, String> getAdditionalContextVariables(Message message) {
        String consentReference = message.getConsentReference();
        // Both values are required; Assert.notNull throws IllegalArgumentException when either is
        // missing.
        Assert.notNull(consentReference, "ConsentReference is missing in message");

        String tenant = message.getTenant();
        Assert.notNull(tenant, "Tenant is missing in message");

        return ImmutableMap.of("consent-reference", consentReference, "hybris-tenant", tenant);
    }

    @Required
    public void setEventsProcessor(EventsProcessor eventsProcessor) {
        this.eventsProcessor = eventsProcessor;
    }

    @Required
    public void setContextRepository(ContextRepository contextRepository) {
        this.contextRepository = contextRepository;
    }
}
