/*
 * A servo observer that passes each received metric to MetricLogger as its number flag, its value
 * and the name produced by the supplied Graphite naming convention, then logs the batch size at
 * debug level. The observer name is the class name with the prefix appended directly, with no
 * separator.
 */
package com.calvitro.monitoring.metrics.impl;

import com.calvitro.logging.MetricLogger;
import com.netflix.servo.Metric;
import com.netflix.servo.publish.BaseMetricObserver;
import com.netflix.servo.publish.graphite.GraphiteNamingConvention;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingMetricObserver extends BaseMetricObserver {

	private static final Logger LOG = LoggerFactory.getLogger(LoggingMetricObserver.class);
	private final GraphiteNamingConvention namingConvention;

	public LoggingMetricObserver(final String metricPrefix, final GraphiteNamingConvention namingConvention) {
		super(LoggingMetricObserver.class.getName() + metricPrefix);
		this.namingConvention = namingConvention;
	}

	@Override
	public void updateImpl(final List<Metric> metrics) {
		for (final Metric metric : metrics) {
			MetricLogger.logMetric(metric.hasNumberValue(), metric.getValue(), namingConvention.getName(metric));
		}
		LOG.debug("Wrote {} metrics to logger", metrics.size());
	}
}
