/*
 * Consumes RabbitMQ deliveries on one channel. Each body is decoded from UTF-8 JSON into a Message
 * and offered to the internal events queue, with ack callbacks attached to the event. A body that
 * cannot be converted is nacked with requeue on its first delivery and acked on a redelivery. A
 * message the queue refuses is nacked with requeue. Every ack and nack runs as a Hystrix command
 * on the shared "rabbit" thread pool, and the calling thread blocks until that command finishes.
 */
package com.calvitro.yprofile.rabbit;

import com.calvitro.cdm.commons.events.metrics.EventsMetricsProvider;
import com.calvitro.cdm.commons.events.model.InternalEvent;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.model.PayloadCreator;
import com.calvitro.cdm.commons.events.queue.InternalEventsQueue;
import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.calvitro.yprofile.rabbit.dto.RabbitMessage;
import com.calvitro.yprofile.rabbit.exceptions.RabbitException;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Optional;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func0;

/**
 * Hands messages received from RabbitMQ over to the internal events queue and acks or nacks them
 * depending on whether they could be queued and processed.
 */
class BoundedConsumer extends DefaultConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(BoundedConsumer.class);

    private final InternalEventsQueue internalEventsQueue;

    private final String metamodelRelativeSchemaPattern;
    private static final String THREAD_POOL_NAME = "rabbit";
    private final HystrixCommandFactory commandFactory;
    private final EventsMetricsProvider metricsProvider;
    private final int threadPoolSize;

    /**
     * Chooses when the broker ack is sent. True acks once the event leaves the internal queue,
     * before processing. False acks on success and passes failures to onMessageProcessingError.
     */
    private final boolean autoCommit;
    /**
     * Only zero versus positive matters here. Any positive value allows one requeue, because the
     * redeliver flag cannot count how many deliveries there have been.
     */
    private final int retryCount;

    public BoundedConsumer(final Channel channel, boolean autoCommit, int retryCount,
                           final InternalEventsQueue internalEventsQueue, final String metamodelRelativeSchemaPattern,
                           HystrixCommandFactory commandFactory, int threadPoolSize,
                           EventsMetricsProvider metricsProvider) {
        super(channel);
        this.internalEventsQueue = internalEventsQueue;
        this.autoCommit = autoCommit;
        this.retryCount = retryCount;
        this.metamodelRelativeSchemaPattern = metamodelRelativeSchemaPattern;
        this.commandFactory = commandFactory;
        this.threadPoolSize = threadPoolSize;
        this.metricsProvider = metricsProvider;
    }

    @Override
    public void handleDelivery(final String consumerTag, final Envelope envelope,
                               final AMQP.BasicProperties properties, final byte[] body) throws IOException {
        // Counted before conversion, so malformed messages are included in the received count.
        metricsProvider.incrementReceivedCount();
        RabbitMessage rabbitMessage = new RabbitMessage(super.getChannel(), envelope, properties, body);
        try {
            // The event, and so the body conversion, is built before offer is called. A conversion
            // failure therefore arrives here as a RabbitException, and nothing is queued.
            offerMessageOrNackIt(rabbitMessage);
        } catch (RabbitException ex) {
            LOG.info("Problem during offering rabbitMessage", ex);
            // A malformed message is requeued once and acked on its redelivery, so it does not
            // cycle back through the queue endlessly.
            if (rabbitMessage.getEnvelope().isRedeliver()) {
                invokeAckAndHandlePossibleError(rabbitMessage);
            } else {
                invokeNackAndHandlePossibleError(rabbitMessage);
            }
        }
    }

    private void invokeAckAndHandlePossibleError(RabbitMessage rabbitMessage) {
        // Logs a failure at debug level and waits on the calling thread until the command
        // finishes; invokeNackAndHandlePossibleError works the same way.
        ack(rabbitMessage)
                .doOnError(throwable -> LOG.debug("Not able do ack due to {}", throwable))
                .toBlocking().subscribe();
    }

    private void invokeNackAndHandlePossibleError(RabbitMessage rabbitMessage) {
        nack(rabbitMessage)
                .doOnError(throwable -> LOG.debug("Not able do nack due to {}", throwable))
                .toBlocking().subscribe();
    }

    private void offerMessageOrNackIt(RabbitMessage rabbitMessage) {
        if (!internalEventsQueue.offer(buildInternalEvent(rabbitMessage))) {
            //If internalEventsQueue does not accept the event, put the message back to the broker
            nack(rabbitMessage).toBlocking().subscribe();
        }
    }

    private InternalEvent buildInternalEvent(RabbitMessage rabbitMessage) throws RabbitException {
        Message message = convert(rabbitMessage);
        InternalEvent.Builder builder = InternalEvent.builder(message);
        // With autoCommit true, a message is acked as soon as it is taken from the queue. No error
        // callback is registered, so a later processing failure does not bring it back.
        if (autoCommit) {
            builder.doOnTakenFromQueue(arg -> invokeAckAndHandlePossibleError(rabbitMessage));
        } else {
            builder.doOnSuccess(arg -> invokeAckAndHandlePossibleError(rabbitMessage));
            builder.doOnError(arg -> onMessageProcessingError(rabbitMessage));
        }
        return builder.build();
    }

    private void onMessageProcessingError(RabbitMessage rabbitMessage) {
        // With retryCount 1, a first failure is nacked and requeued, and the broker redelivers it
        // with the redeliver flag set. A second failure then acks it, which drops it. With
        // retryCount 0, the first failure is acked directly.
        if (retryCount > 0 && !rabbitMessage.getEnvelope().isRedeliver()) {
            invokeNackAndHandlePossibleError(rabbitMessage);
        } else {
            invokeAckAndHandlePossibleError(rabbitMessage);
        }
    }

    public Observable<Void> ack(RabbitMessage message) {
        return newHystrixCommand("rabbit-ack", () -> {
            try {
                // multiple=false acks only this delivery tag, not earlier unacked deliveries on
                // the channel.
                message.getChannel().basicAck(message.getEnvelope().getDeliveryTag(), false);
                return null;
            } catch (IOException e) {
                throw new RabbitException("Rabbit basic-ack error", e);
            }
        });
    }

    public Observable<Void> nack(RabbitMessage message) {
        return newHystrixCommand("rabbit-nack", () -> {
            try {
                // requeue=true returns the message to the queue. The broker marks its next
                // delivery as redelivered, which is the flag the retry checks rely on.
                message.getChannel().basicNack(message.getEnvelope().getDeliveryTag(), false, true);
                return null;
            } catch (IOException e) {
                throw new RabbitException("Rabbit basic-nack error", e);
            }
        });
    }

    private Message convert(RabbitMessage rabbitMessage) {
        LOG.debug("Rabbit received event from {}", rabbitMessage.getEnvelope().getRoutingKey());
        try {
            // Taken before decoding, so it marks when the message was received rather than when
            // parsing ended.
            long consumptionTime = System.currentTimeMillis();
            String body = new String(rabbitMessage.getBody(), "UTF-8");
            // A JSON body that is not an object makes this cast throw ClassCastException. The
            // RuntimeException branch below wraps it.
            JSONObject parsedBody = (JSONObject) new JSONParser().parse(body);
            Map event = PayloadCreator.decodePayload(parsedBody);
            // Optional.of throws NullPointerException if decodePayload returns null; that is also
            // caught below and wrapped as a RabbitException.
            Message message = new Message(consumptionTime, rabbitMessage, Optional.of(event),
                    metamodelRelativeSchemaPattern);
            return message;
        } catch (UnsupportedEncodingException | ParseException | RuntimeException e) {
            throw new RabbitException("Rabbit problem with conversion", e);
        }
    }

    /**
     * Every ack and nack shares the thread pool named by THREAD_POOL_NAME, with its size capped at
     * threadPoolSize. The given func becomes the command body.
     */
    private <R> Observable<R> newHystrixCommand(String commandName, Func0<R> func) {
        return commandFactory.builder()
                .withName(commandName)
                .withThreadPool(THREAD_POOL_NAME)
                .withThreadPoolMaxSize(threadPoolSize)
                .buildCommandObservable(func);
    }
}
