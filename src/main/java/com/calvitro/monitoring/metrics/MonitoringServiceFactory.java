package com.calvitro.monitoring.metrics;

/**
 * Implementations merge the given configuration with defaults. Fields left null take environment-
 * or property-based values. Other fields are kept.
 */
public interface MonitoringServiceFactory {
	/**
	 * Creates the monitoring service with a default configuration. If base properties exist (through environment
	 * variables or system properties) they will be taken into consideration.
	 *
	 * @return the monitoring service
	 */
	MonitoringService createMonitoringService();

	/**
	 * Creates the monitoring service with a user configuration. The configuration is merged with already existing
	 * settings for some base values.
	 *
	 * @param monitoringConfig
	 *            the configuration from the caller system
	 * @return the monitoring service
	 */
	MonitoringService createMonitoringService(final MonitoringConfiguration monitoringConfig);
}
