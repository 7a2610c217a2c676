package com.calvitro.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one log line per metric on its own logger, so that metric lines can be routed apart from
 * the application log.
 */
public final class MetricLogger
{
	private static final Logger LOG = LoggerFactory.getLogger(MetricLogger.class);

	private MetricLogger()
	{
	}

	/**
	 * Logs a metric: a number as it is, any other value as quoted text.
	 */
	public static void logMetric(final boolean hasNumberValue, final Object value, final String metricName)
	{
		if (hasNumberValue)
		{
			LOG.info("metric={} value={}", metricName, value);
		}
		else
		{
			LOG.info("metric={} value=\"{}\"", metricName, value);
		}
	}
}
