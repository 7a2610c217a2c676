/*
 * Supplies, under the name "logging", the observers that the asynchronous factory base builds,
 * each with the given prefix and metric names from a Basic Graphite convention wrapped by the JMX
 * decorator.
 */
package com.calvitro.monitoring.metrics.impl;

import com.netflix.servo.publish.MetricObserver;
import com.netflix.servo.publish.graphite.BasicGraphiteNamingConvention;

public class LoggingMetricObserverFactory extends AbstractAsyncMetricObserverFactory
{
	private static final String NAME = "logging";

	public LoggingMetricObserverFactory()
	{
		super( NAME );
	}

	@Override
	protected MetricObserver createObserver( final String observerPrefix, final String observerAddress )
	{
		return new LoggingMetricObserver( observerPrefix, new JMXGraphiteNamingConventionDecorator( new BasicGraphiteNamingConvention() ) );
	}
}
