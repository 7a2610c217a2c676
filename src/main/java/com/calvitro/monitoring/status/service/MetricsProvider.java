package com.calvitro.monitoring.status.service;

import java.util.Map;

/**
 * Provides metrics for STATUS response.
 */
public interface MetricsProvider
{
	/**
	 * Provides metrics for STATUS response.
	 *
	 * @return All metrics as map of string and double values.
	 */
	Map<String, Double> getMetrics();
}
