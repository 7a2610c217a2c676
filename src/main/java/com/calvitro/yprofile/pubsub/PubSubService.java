package com.calvitro.yprofile.pubsub;

import com.calvitro.cdm.commons.enricher.service.context.ContextRepository;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.model.PayloadCreator;
import com.calvitro.cdm.commons.pubsub.PubSubClient;

import java.util.Map;

public class PubSubService {

    private String topic;

    private String topicOwner;

    private ContextRepository contextRepository;

    private PubSubClient pubSubClient;

    public PubSubService(PubSubClient pubSubClient, ContextRepository contextRepository, String topic, String topicOwner) {
        this.pubSubClient = pubSubClient;
        this.topic = topic;
        this.topicOwner = topicOwner;
        this.contextRepository = contextRepository;
    }

    /**
     * Blocks until a message arrives and never returns without one, then loads its source data. An
     * interrupt while it waits ends it with an IllegalStateException.
     */
    public Map<String, Object> readMessage() {
        Message message = null;

        while (message == null) {
            // Fetches at most one message; firstOrDefault turns an empty fetch into null so the
            // loop polls again.
            message = pubSubClient.fetchMessage(topic, topicOwner, true, 1).toBlocking().firstOrDefault(null);
            if (message == null) {
                try {
                    // Waits 10 seconds between empty polls. An interrupt ends the polling and is
                    // kept on the thread.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for a message on " + topic, e);
                }
            }
        }

        Map<String, Object> payload = message.getPayload();
        String location = PayloadCreator.getLocation(payload);

        // Blocks on the first source-data element; first() throws if the observable completes
        // empty.
        Map<String, Object> data = contextRepository.getSourceData(message.getTenant(), location).toBlocking().first();

        // These keys are added to the loaded map and replace any entries already stored under the
        // same names.
        data.put("tenant", message.getTenant());
        data.put("consent-reference", message.getConsentReference());

        return data;
    }

}
