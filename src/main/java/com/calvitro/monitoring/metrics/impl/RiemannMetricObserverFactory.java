/*
 * Supplies Riemann observers under the name "riemann"; each names metrics through the Basic
 * Graphite convention, then the JMX decorator, then quote stripping, and gets the current batch
 * size.
 */
package com.calvitro.monitoring.metrics.impl;

import com.netflix.servo.publish.MetricObserver;
import com.netflix.servo.publish.graphite.BasicGraphiteNamingConvention;

public class RiemannMetricObserverFactory extends AbstractAsyncMetricObserverFactory
{
	private static final String RIEMANN = "riemann";
	private static final int DEFAULT_BATCH_SIZE = 10;

	/**
	 * Read when createObserver runs, so setBatchSize affects only observers created afterwards; 10
	 * until set.
	 */
	private int batchSize = DEFAULT_BATCH_SIZE;

	public RiemannMetricObserverFactory()
	{
		super( RIEMANN );
	}

	@Override
	protected MetricObserver createObserver( final String observerPrefix, final String observerAddress )
	{
		return new RiemannMetricObserver( observerPrefix, observerAddress, new NonQuotingGraphiteNamingConventionDecorator(
				new JMXGraphiteNamingConventionDecorator( new BasicGraphiteNamingConvention() ) ), batchSize );
	}

	public void setBatchSize( final int batchSize )
	{
		this.batchSize = batchSize;
	}
}
