package com.calvitro.monitoring.metrics.impl;

import com.calvitro.monitoring.metrics.MetricObserverFactory;
import com.netflix.servo.publish.AsyncMetricObserver;
import com.netflix.servo.publish.CounterToRateMetricTransform;
import com.netflix.servo.publish.MetricObserver;

import java.util.concurrent.TimeUnit;

/**
 * Builds a three-layer chain. The concrete observer is wrapped in an async queue, and that in turn
 * is wrapped in a counter-to-rate transform.
 */
public abstract class AbstractAsyncMetricObserverFactory implements MetricObserverFactory {
	private static final int EXPIRE_TIME_MULTIPLIER = 20;
	/**
	 * At most this many pending updates are queued per async observer unless setObserverQueueSize
	 * is called.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 10;
	private int observerQueueSize;
	private final String observerName;

	protected AbstractAsyncMetricObserverFactory(final String observerName) {
		this.observerName = observerName;
		this.observerQueueSize = DEFAULT_QUEUE_SIZE;
	}

	protected abstract MetricObserver createObserver(final String observerPrefix, final String observerAddress);

	@Override
	public final MetricObserver createObserver(final String observerPrefix, final String observerAddress, final long pollInterval,
			final TimeUnit timeUnit) {
		final MetricObserver observer = createObserver(observerPrefix, observerAddress);
		final MetricObserver asyncObserver = createAsyncObserver(observerName, observer, pollInterval, timeUnit);
		// The rate transform is outermost, so counters become rates before they are queued for the
		// slow, possibly remote, observer.
		return createRateTransformObserver(asyncObserver, pollInterval, timeUnit);
	}

	protected MetricObserver createRateTransformObserver(final MetricObserver observer, final long pollInterval, final TimeUnit timeUnit) {
		return new CounterToRateMetricTransform(observer, getHeartBeatPeriodForInterval(pollInterval), timeUnit);
	}

	protected MetricObserver createAsyncObserver(final String name, final MetricObserver observer, final long pollInterval, final TimeUnit timeUnit) {
		return new AsyncMetricObserver(name, observer, observerQueueSize, getExpireTimeForInterval(pollInterval, timeUnit));
	}

	/**
	 * Only affects observers created after this call.
	 */
	public void setObserverQueueSize(final int observerQueueSize) {
		this.observerQueueSize = observerQueueSize;
	}

	/**
	 * Returns the heartbeat period, twice the poll interval.
	 *
	 * @param pollInterval
	 *            the poll interval
	 * @return period to use for {@link CounterToRateMetricTransform} required to compute rate
	 */
	protected long getHeartBeatPeriodForInterval(final long pollInterval) {
		// Kept in the caller's time unit, e.g. a 120 s poll gives a 240 s heartbeat.
		return 2 * pollInterval;
	}

	/**
	 * Returns the expiration time for a metric in milliseconds.
	 *
	 * @param pollInterval
	 *            the poll interval
	 * @param timeUnit
	 *            the unit of the poll interval
	 * @return the expiration time in milliseconds
	 */
	protected long getExpireTimeForInterval(final long pollInterval, final TimeUnit timeUnit) {
		// Converted to milliseconds first, e.g. 120 s gives 20 × 120,000 = 2,400,000 ms.
		return EXPIRE_TIME_MULTIPLIER * timeUnit.toMillis(pollInterval);
	}
}
