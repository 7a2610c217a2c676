/*
 * Holds the settings used to build a monitoring service: the enabled flag, observer prefix and
 * address, poll interval and unit, JMX filters, observer factories and named custom monitors.
 * Every field is a reference type, so null marks a value the caller left unset.
 * DefaultConfigProvider.mergeIntoMonitoringConfiguration replaces each null with a default taken
 * from system properties, environment variables or constants. It writes the result into a new
 * instance, which DefaultMonitoringServiceFactory then reads.
 */
package com.calvitro.monitoring.metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

/**
 * This class is used to configure the default servo implementation
 */
public class MonitoringConfiguration {
	private Boolean monitoringEnabled;
	private List<ObjectName> jvmMonitorFilters;
	private List<MetricObserverFactory> observerFactories;
	/**
	 * User monitors are merged with the defaults rather than replaced by them, and on a duplicate
	 * key the default wins; for example, a user entry named serviceInfoMonitor is overwritten.
	 */
	private Map<String, CustomMonitor> userMonitors;
	private String monitoringObserverPrefix;
	private String monitoringObserverAddress;
	private Long pollInterval;
	private TimeUnit timeUnit;

	public String getMonitoringObserverPrefix() {
		return monitoringObserverPrefix;
	}

	public void setMonitoringObserverPrefix(final String observerPrefix) {
		this.monitoringObserverPrefix = observerPrefix;
	}

	public String getMonitoringObserverAddress() {
		return monitoringObserverAddress;
	}

	public void setMonitoringObserverAddress(final String observerAddress) {
		this.monitoringObserverAddress = observerAddress;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(final TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	public List<ObjectName> getJvmMonitorFilters() {
		return jvmMonitorFilters;
	}

	public void setJvmMonitorFilters(final List<ObjectName> jvmFilters) {
		this.jvmMonitorFilters = jvmFilters;
	}

	public Boolean isMonitoringEnabled() {
		return monitoringEnabled;
	}

	/**
	 * Takes a primitive, so once this is called the flag can no longer be null and the deployment
	 * default is never consulted.
	 */
	public void setMonitoringEnabled(final boolean isMonitoringEnabled) {
		this.monitoringEnabled = isMonitoringEnabled;
	}

	public Map<String, CustomMonitor> getMonitors() {
		return userMonitors;
	}

	public void setMonitors(final Map<String, CustomMonitor> monitors) {
		this.userMonitors = monitors;
	}

	public List<MetricObserverFactory> getObserverFactories() {
		return observerFactories;
	}

	public void setObserverFactories(final List<MetricObserverFactory> observerFactories) {
		this.observerFactories = observerFactories;
	}

	public Long getPollInterval() {
		return pollInterval;
	}

	/**
	 * Also takes a primitive, so after this call the merge keeps the caller's interval instead of
	 * reading the polling-time property.
	 */
	public void setPollInterval(final long pollIntervall) {
		this.pollInterval = pollIntervall;
	}
}
