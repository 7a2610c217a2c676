/*
 * Builds a DefaultMonitoringService from a caller configuration. It first merges the configuration
 * with defaults through DefaultConfigProvider, then asks each observer factory for one observer.
 * It finally hands those observers to two polling tasks: one for custom metrics and one for JVM
 * metrics selected by JMX object-name filters. The no-argument variant starts from an empty
 * configuration, so every value comes from the defaults. The provider can be swapped through its
 * setter and is read again on each call.
 */
package com.calvitro.monitoring.metrics.impl;

import com.calvitro.monitoring.metrics.MetricObserverFactory;
import com.calvitro.monitoring.metrics.MonitoringConfiguration;
import com.calvitro.monitoring.metrics.MonitoringService;
import com.calvitro.monitoring.metrics.MonitoringServiceFactory;
import com.netflix.servo.publish.MetricObserver;
import com.netflix.servo.publish.PollRunnable;

import java.util.ArrayList;
import java.util.List;

public final class DefaultMonitoringServiceFactory implements MonitoringServiceFactory {

	private DefaultConfigProvider defaultConfigProvider = new DefaultConfigProvider();

	@Override
	public MonitoringService createMonitoringService() {
		return createMonitoringService(new MonitoringConfiguration());
	}

	@Override
	public DefaultMonitoringService createMonitoringService(final MonitoringConfiguration monitoringConfig) {
		// A null configuration is rejected up front, because the merge calls every getter on it.
		if (monitoringConfig == null) {
			throw new IllegalArgumentException(MonitoringConfiguration.class.getSimpleName() + " can not be null!");
		}

		// Later steps read only this merged copy, so any value the caller left null comes from
		// system properties, environment variables or built-in defaults.
		final MonitoringConfiguration defaultMonitoringConfig = defaultConfigProvider.mergeIntoMonitoringConfiguration(monitoringConfig);

		final List<MetricObserver> observers = getMonitoringObservers(defaultMonitoringConfig);

		return new DefaultMonitoringService(getTasks(defaultMonitoringConfig, observers), defaultMonitoringConfig.getMonitors(),
				defaultMonitoringConfig.getPollInterval(), defaultMonitoringConfig.getTimeUnit(), defaultMonitoringConfig.isMonitoringEnabled());
	}

	private List<MetricObserver> getMonitoringObservers(final MonitoringConfiguration monitoringConfig) {
		final List<MetricObserver> observers = new ArrayList<>();

		// Create monitoring observers
		for (final MetricObserverFactory metricObserverFactory : monitoringConfig.getObserverFactories()) {
			observers.add(metricObserverFactory.createObserver(monitoringConfig.getMonitoringObserverPrefix(),
					monitoringConfig.getMonitoringObserverAddress(), monitoringConfig.getPollInterval(), monitoringConfig.getTimeUnit()));
		}

		return observers;
	}

	/**
	 * This method provides a list of servo jobs which will send out information
	 *
	 * @param monitoringConfig
	 *            containing necessary configuration parameters
	 * @param observers
	 *            the list of observers
	 * @return - a list of pollingTasks
	 * @see TaskProvider
	 */
	private List<PollRunnable> getTasks(final MonitoringConfiguration monitoringConfig, final List<MetricObserver> observers) {
		final List<PollRunnable> tasks = new ArrayList<>();
		final TaskProvider tasksProvider = new TaskProvider();
		// Both tasks share one observer list, so every observer receives both custom and JVM
		// metrics.
		tasks.add(tasksProvider.createCustomMetricsTask(observers));
		tasks.add(tasksProvider.createJvmMetricsTask(observers, monitoringConfig.getJvmMonitorFilters()));
		return tasks;
	}

	/**
	 * Sets the provider used to merge the configuration with defaults.
	 *
	 * @param defaultConfigProvider
	 *            the config provider
	 */
	public void setDefaultConfigProvider(final DefaultConfigProvider defaultConfigProvider) {
		this.defaultConfigProvider = defaultConfigProvider;
	}
}
