/*
 * Starts and stops polling on the process-wide servo PollScheduler singleton. On start it adds
 * each configured PollRunnable at the configured interval and registers the named custom monitors
 * with servo. On stop it stops the scheduler and unregisters those monitors. Started state lives
 * in the shared scheduler, not in this object, so isMonitoringStarted reports the singleton. When
 * monitoring is disabled, start and stop do nothing, and the setters only affect a later start.
 */
package com.calvitro.monitoring.metrics.impl;

import com.calvitro.monitoring.metrics.CustomMonitor;
import com.calvitro.monitoring.metrics.MonitoringService;
import com.netflix.servo.monitor.Monitors;
import com.netflix.servo.publish.PollRunnable;
import com.netflix.servo.publish.PollScheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMonitoringService implements MonitoringService {
	private static final Logger LOG = LoggerFactory.getLogger(DefaultMonitoringService.class);
	private final Map<String, CustomMonitor> customMonitors;
	private List<PollRunnable> pollRunnables;
	private long pollInterval;
	private TimeUnit timeUnit;
	private boolean monitoringEnabled;

	protected DefaultMonitoringService(final List<PollRunnable> pollRunnables, final Map<String, CustomMonitor> customMonitors, final long pollInterval,
			final TimeUnit timeUnit, final boolean isMonitoringEnabled) {
		this.pollRunnables = pollRunnables;
		this.customMonitors = customMonitors;
		this.pollInterval = pollInterval;
		this.timeUnit = timeUnit;
		this.monitoringEnabled = isMonitoringEnabled;
	}

	@Override
	public void start() {
		final PollScheduler scheduler = PollScheduler.getInstance();

		// The first check skips locking in the common case. It is repeated inside the lock on the
		// scheduler so that two concurrent callers cannot both start it and schedule the tasks
		// twice.
		if (monitoringEnabled && !scheduler.isStarted()) {
			synchronized (scheduler) {
				if (!scheduler.isStarted()) {
					scheduler.start();
					// Tasks are added only after the scheduler has been started. If the shared
					// scheduler was already running when start is called, this instance adds no
					// tasks and registers no monitors.
					scheduleTasks(pollRunnables);
					registerCustomMonitors();
					LOG.info("monitoring started.");
				}
			}
		}
	}

	@Override
	public void stop() {
		final PollScheduler scheduler = PollScheduler.getInstance();

		if (monitoringEnabled && scheduler.isStarted()) {
			synchronized (scheduler) {
				if (scheduler.isStarted()) {
					// Only the scheduler itself is stopped here; the pollers added by
					// scheduleTasks are not removed one by one.
					scheduler.stop();
					unregisterCustomMonitors();
					LOG.info("monitoring stopped.");
				}
			}
		}
	}

	@Override
	public boolean isMonitoringStarted() {
		return PollScheduler.getInstance().isStarted();
	}

	private void unregisterCustomMonitors() {
		for (final Map.Entry<String, CustomMonitor> entry : customMonitors.entrySet()) {
			Monitors.unregisterObject(entry.getKey(), entry.getValue());
		}
	}

	private void registerCustomMonitors() {
		for (final Map.Entry<String, CustomMonitor> customMonitor : customMonitors.entrySet()) {
			Monitors.registerObject(customMonitor.getKey(), customMonitor.getValue());
		}
	}

	private void scheduleTasks(final List<PollRunnable> tasks) {
		// A null task list is skipped, so start then only registers the custom monitors.
		if (tasks != null) {
			for (final PollRunnable task : tasks) {
				PollScheduler.getInstance().addPoller(task, pollInterval, timeUnit);
			}
		}
	}

	public void setPollRunnables(final List<PollRunnable> pollRunnables) {
		this.pollRunnables = pollRunnables;
	}

	public void setPollInterval(final long pollInterval) {
		this.pollInterval = pollInterval;
	}

	public void setTimeUnit(final TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public void setMonitoringEnabled(final boolean monitoringEnabled) {
		this.monitoringEnabled = monitoringEnabled;
	}

}
