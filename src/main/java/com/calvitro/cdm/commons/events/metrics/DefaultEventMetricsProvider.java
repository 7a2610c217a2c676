/*
 * Counts event-pipeline activity in an immutable map of Servo monitors that the constructor builds
 * once. The increment methods bump these monitors, and getMetrics reads them back. Eight of the
 * nine monitors are BasicCounters, also registered with Servo's process-wide
 * DefaultMonitorRegistry under their per-second names, so they are published apart from
 * getMetrics. The processed-per-second monitor is a local PeakRateCounter and is seen only through
 * getMetrics. Each increment method finds its monitor by map key. The three processed-outcome
 * methods also bump the shared per-second monitor.
 */
package com.calvitro.cdm.commons.events.metrics;

import com.google.common.collect.ImmutableMap;
import com.calvitro.monitoring.metrics.CustomMonitor;
import com.calvitro.monitoring.status.service.MetricsProvider;
import com.netflix.servo.DefaultMonitorRegistry;
import com.netflix.servo.monitor.BasicCounter;
import com.netflix.servo.monitor.Counter;
import com.netflix.servo.monitor.Monitor;
import com.netflix.servo.monitor.MonitorConfig;
import com.netflix.servo.monitor.PeakRateCounter;

import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventMetricsProvider implements MetricsProvider, CustomMonitor, EventsMetricsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultEventMetricsProvider.class);

    /**
     * The Count and Error constants, plus processedPerSecond, are the map keys that getMetrics
     * reports. The other PerSecond constants are only the names under which the matching counters
     * are registered; for example, the polledCount entry is registered as polledPerSecond.
     */
    public static final String POLLED_COUNT = "polledCount";
    public static final String POLLED_PER_SECOND = "polledPerSecond";
    public static final String POLLED_ERROR = "polledError";
    public static final String POLLED_ERROR_PER_SECOND = "polledErrorPerSecond";
    public static final String RECEIVED_COUNT = "receivedCount";
    public static final String RECEIVED_PER_SECOND = "receivedPerSecond";
    public static final String QUEUE_ACCEPTED = "queueAccepted";
    public static final String QUEUE_ACCEPTED_PER_SECOND = "queueAcceptedPerSecond";
    public static final String QUEUE_REJECTED = "queueRejected";
    public static final String QUEUE_REJECTED_PER_SECOND = "queueRejectedPerSecond";
    public static final String PROCESSED_SUCCESSFULLY_COUNT = "processedSuccessfullyCount";
    public static final String PROCESSED_SUCCESSFULLY_PER_SECOND = "processedSuccessfullyPerSecond";
    public static final String PROCESSED_PER_SECOND = "processedPerSecond";
    public static final String PROCESSED_INVALID_COUNT = "processedInvalidCount";
    public static final String PROCESSED_INVALID_PER_SECOND = "processedInvalidPerSecond";
    public static final String PROCESSED_ERROR = "processedError";
    public static final String PROCESSED_ERROR_PER_SECOND = "processedErrorPerSecond";

    //processedPerSecond uses a local PeakRateCounter instance, not registered with the servo registry
    private Map<String, Monitor<Number>> metrics;

    /**
     * Each instance registers eight new counters of its own with the global registry, so a second
     * instance adds further counters with the same names.
     */
    public DefaultEventMetricsProvider() {
        initializeMetrics();
    }

    private void initializeMetrics() {
        //only custom exploitation metrics are in this map, not application metrics like jvm state and so on
        metrics = new ImmutableMap.Builder<String, Monitor<Number>>()
                //Polled, receiver metrics
                .put(POLLED_COUNT, createPerSecondServoMonitor(POLLED_PER_SECOND))
                .put(POLLED_ERROR, createPerSecondServoMonitor(POLLED_ERROR_PER_SECOND))
                .put(RECEIVED_COUNT, createPerSecondServoMonitor(RECEIVED_PER_SECOND))
                .put(QUEUE_ACCEPTED, createPerSecondServoMonitor(QUEUE_ACCEPTED_PER_SECOND))
                .put(QUEUE_REJECTED, createPerSecondServoMonitor(QUEUE_REJECTED_PER_SECOND))
                //processing metrics
                .put(PROCESSED_SUCCESSFULLY_COUNT, createPerSecondServoMonitor(PROCESSED_SUCCESSFULLY_PER_SECOND))
                .put(PROCESSED_INVALID_COUNT, createPerSecondServoMonitor(PROCESSED_INVALID_PER_SECOND))
                .put(PROCESSED_ERROR, createPerSecondServoMonitor(PROCESSED_ERROR_PER_SECOND))
                .put(PROCESSED_PER_SECOND, createLocalPerSecondMonitor(PROCESSED_PER_SECOND))
                .build();
    }

    @Override
    public Map<String, Double> getMetrics() {
        // Returns a new map with each current value as a Double and leaves out monitors whose long
        // value is zero or less. For example, after three incrementPolledCount calls and nothing
        // else the result is {polledCount=3.0}. The keys come from a map, so toMap never meets a
        // duplicate.
        return metrics.entrySet()
                //only send values > 0
                .stream().filter(e -> e.getValue().getValue().longValue() > 0)
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> Double.valueOf(e.getValue().getValue().doubleValue())
                ));
    }

    @Override
    public void incrementPolledCount() {
        counter(POLLED_COUNT).increment();
    }

    @Override
    public void incrementPolledError() {
        counter(POLLED_ERROR).increment();
    }

    @Override
    public void incrementReceivedCount() {
        counter(RECEIVED_COUNT).increment();
    }

    @Override
    public void incrementQueueAccepted() {
        counter(QUEUE_ACCEPTED).increment();
    }

    @Override
    public void incrementQueueRejected() {
        counter(QUEUE_REJECTED).increment();
    }

    @Override
    public void incrementProcessedCount() {
        counter(PROCESSED_SUCCESSFULLY_COUNT).increment();
        // Each of the three processed-outcome methods also bumps this monitor, so it measures
        // successful, invalid and failed processing together, as a peak per-second rate rather
        // than a running total.
        counter(PROCESSED_PER_SECOND).increment();
    }

    @Override
    public void incrementProcessedInvalidCount() {
        counter(PROCESSED_INVALID_COUNT).increment();
        counter(PROCESSED_PER_SECOND).increment();
    }

    @Override
    public void incrementProcessedError() {
        counter(PROCESSED_ERROR).increment();
        counter(PROCESSED_PER_SECOND).increment();
    }

    /**
     * Both BasicCounter and PeakRateCounter implement Counter, so the cast holds for every entry.
     * A key that is not in the map yields null, so only the constants put in initializeMetrics may
     * be passed.
     */
    private Counter counter(String attributeName) {
        return (Counter) metrics.get(attributeName);
    }

    private Monitor createLocalPerSecondMonitor(String key) {
        // This monitor is not registered with DefaultMonitorRegistry, so its value is visible only
        // through getMetrics.
        PeakRateCounter monitor = new PeakRateCounter(MonitorConfig.builder(key).build());
        LOG.debug("Creating Local PeakRateCounter Monitor (" + monitor + ") for key " + key);
        return monitor;
    }

    private Counter createPerSecondServoMonitor(String key) {
        //counter is registered with the default servo registry so that it gets published
        BasicCounter servoCounter = new BasicCounter(MonitorConfig.builder(key).build());
        DefaultMonitorRegistry.getInstance().register(servoCounter);
        LOG.debug("Creating RATE Riemann Monitor (" + servoCounter + ") for key " + key);
        return servoCounter;
    }

}
