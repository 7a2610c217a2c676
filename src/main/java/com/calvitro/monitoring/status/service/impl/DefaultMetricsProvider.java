/*
 * Supplies no metrics; each call returns an immutable empty map, which the status builder merges
 * as nothing.
 */
package com.calvitro.monitoring.status.service.impl;

import com.calvitro.monitoring.status.service.MetricsProvider;

import java.util.Collections;
import java.util.Map;

/**
 * Default metrics data provider.
 */
public class DefaultMetricsProvider implements MetricsProvider
{
	@Override
	public Map<String, Double> getMetrics()
	{
		return Collections.emptyMap();
	}
}
