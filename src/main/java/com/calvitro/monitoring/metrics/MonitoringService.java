package com.calvitro.monitoring.metrics;

/**
 * The MonitoringService controls the servo monitoring service.
 */
public interface MonitoringService {
	/**
	 * Starts the poller and registers all monitors
	 */
	void start();

	/**
	 * Stops the poller and unregisters all monitors
	 */
	void stop();

	/**
	 * True if the poller has been started.
	 */
	boolean isMonitoringStarted();
}
