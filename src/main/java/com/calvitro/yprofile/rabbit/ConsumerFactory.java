/*
 * Holds the collaborators shared by all consumers, injected once through setters, and creates a
 * new BoundedConsumer for each channel it is given. Only the channel, autoCommit and retryCount
 * change between calls. The events queue, schema pattern, command factory, pool size and metrics
 * provider are passed to every consumer unchanged.
 */
package com.calvitro.yprofile.rabbit;

import com.calvitro.cdm.commons.events.metrics.EventsMetricsProvider;
import com.calvitro.cdm.commons.events.queue.InternalEventsQueue;
import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.rabbitmq.client.Channel;

import org.springframework.beans.factory.annotation.Required;

class ConsumerFactory {

    private InternalEventsQueue internalEventsQueue;

    private String metamodelRelativeSchemaPattern;
    private HystrixCommandFactory commandFactory;
    private EventsMetricsProvider metricsProvider;

    private int threadPoolSize;

    /**
     * Meant to be called after the setters have run. Any field still unset is passed on as null or
     * zero.
     */
    public BoundedConsumer getBoundedConsumer(Channel channel, boolean autoCommit, int retryCount) {
        return new BoundedConsumer(channel, autoCommit, retryCount, internalEventsQueue, metamodelRelativeSchemaPattern,
                commandFactory, threadPoolSize, metricsProvider);
    }

    @Required
    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    @Required
    public void setCommandFactory(HystrixCommandFactory commandFactory) {
        this.commandFactory = commandFactory;
    }

    @Required
    public void setMetamodelRelativeSchemaPattern(String metamodelRelativeSchemaPattern) {
        this.metamodelRelativeSchemaPattern = metamodelRelativeSchemaPattern;
    }

    @Required
    public void setInternalEventsQueue(InternalEventsQueue internalEventsQueue) {
        this.internalEventsQueue = internalEventsQueue;
    }

    @Required
    public void setMetricsProvider(EventsMetricsProvider metricsProvider) {
        this.metricsProvider = metricsProvider;
    }
}
