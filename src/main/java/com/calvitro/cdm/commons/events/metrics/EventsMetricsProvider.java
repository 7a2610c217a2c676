/*
 * Contract for counting polled, received, queued and processed events and their failures, and for
 * reading the counts back by name.
 */
package com.calvitro.cdm.commons.events.metrics;

import java.util.Map;

public interface EventsMetricsProvider {

    Map<String, Double> getMetrics();

    void incrementPolledCount();

    void incrementPolledError();

    void incrementReceivedCount();

    void incrementQueueAccepted();

    void incrementQueueRejected();

    void incrementProcessedCount();

    void incrementProcessedInvalidCount();

    void incrementProcessedError();

}
