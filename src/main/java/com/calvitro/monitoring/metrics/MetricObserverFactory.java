/*
 * Creates one servo metric observer for a given prefix, target address, and poll interval with its
 * unit.
 */
package com.calvitro.monitoring.metrics;

import com.netflix.servo.publish.MetricObserver;

import java.util.concurrent.TimeUnit;

public interface MetricObserverFactory {
	MetricObserver createObserver(final String observerPrefix, final String observerAddress, final long pollInterval, final TimeUnit timeUnit);
}
