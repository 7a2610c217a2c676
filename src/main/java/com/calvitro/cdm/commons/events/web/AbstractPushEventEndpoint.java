/*
 * Accepts a JSON event by POST, decodes its payload and wraps it in a timestamped Message carrying
 * the configured schema pattern. It then offers the Message to the push event producer and answers
 * asynchronously. The request is suspended: it is resumed with 202 Accepted when the producer's
 * observable emits, or handed to an ErrorCallback on error. Concrete subclasses add only the path.
 */
package com.calvitro.cdm.commons.events.web;

import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.model.PayloadCreator;
import com.calvitro.cdm.commons.events.producers.PushEventProducer;
import com.calvitro.cdm.commons.web.ErrorCallback;
import com.calvitro.cdm.commons.web.models.YaaSAware;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import rx.Scheduler;

/**
 * Receives pushed events and offers them to the push event producer.
 */
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public abstract class AbstractPushEventEndpoint {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractPushEventEndpoint.class);
    /**
     * Milliseconds the suspended request may wait for the producer before the container times it
     * out.
     */
    @Value("${event.push.endpoint.timeoutMS}")
    private int timeout;

    @Value("${metamodel.relativeSchemaPattern}")
    private String metamodelRelativeSchemaPattern;

    @Autowired
    private PushEventProducer pushEventProducer;

    @Resource(name = "httpResumeScheduler")
    protected Scheduler resumeScheduler;

    @POST
    public void processEvent(@BeanParam @Valid final YaaSAware yaasAware,
                             @NotEmpty final Map<String, Object> event,
                             @Suspended final AsyncResponse asyncResponse) {
        // Set first, before any asynchronous work starts, so that even a producer that never emits
        // still ends the request.
        asyncResponse.setTimeout(timeout, TimeUnit.MILLISECONDS);
        LOG.info("Event received {}", event);
        final Map jsonEvent = PayloadCreator.decodePayload(event);
        // The timestamp is the time of receipt, and the second argument is passed as null.
        // Optional.ofNullable keeps a null decoded payload from throwing here.
        final Message message = new Message(System.currentTimeMillis(), null, Optional.ofNullable(jsonEvent),
                                        metamodelRelativeSchemaPattern);

        // The response is written from whichever thread the producer's observable emits or fails
        // on. The ErrorCallback turns an error, such as a PushEventProducerException, into the
        // response.
        pushEventProducer.offer(message)
                        .subscribe(aVoid -> asyncResponse.resume(Response.accepted().build()), new ErrorCallback(asyncResponse));
    }
}
