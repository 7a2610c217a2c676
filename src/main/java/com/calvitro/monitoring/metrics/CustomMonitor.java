package com.calvitro.monitoring.metrics;

/**
 * Marker interface for a monitor that is registered via the {@link MonitoringConfiguration}.
 */
public interface CustomMonitor {
}
