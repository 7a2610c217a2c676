package com.calvitro.monitoring.metrics.impl;

import com.calvitro.monitoring.metrics.CustomMonitor;
import com.calvitro.monitoring.metrics.MetricObserverFactory;
import com.calvitro.monitoring.metrics.MonitoringConfiguration;
import com.calvitro.monitoring.metrics.utils.MonitoringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves every default by looking up a system property, then an environment variable, then a
 * built-in constant.
 */
public class DefaultConfigProvider {
	static final String NO_ENV = "unknownEnv";
	static final String NO_TEAM = "unknownTeam";
	static final String CF_INSTANCE_INFO_KEY = "VCAP_APPLICATION";
	static final String HYBRIS_CF_ENV_NAME_KEY = "ENV_NAME";
	static final String HYBRIS_CF_TEAM_NAME_KEY = "TEAM_NAME";

	private static final Logger LOG = LoggerFactory.getLogger(DefaultConfigProvider.class);
	private static final String DEFAULT_MONITORING_ENDPOINT = "riemann.monitoring.example:5555";
	private static final String MONITORING_ENDPOINT_KEY = "MONITORING_ENDPOINT";
	private static final String MONITORING_ENABLED_KEY = "MONITORING_ENABLED";
	private static final String MONITORING_POLLING_PERIOD_KEY = "MONITORING_POLLING_TIME";
	/**
	 * A plain count interpreted with DEFAULT_TIME_UNIT, so 120 means two minutes.
	 * MONITORING_POLLING_TIME takes no unit suffix.
	 */
	private static final long DEFAULT_POLLING_INTERVAL = 120L;
	private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;
	private static final String APPS = "apps";
	private static final String LOCAL_APPS = "LocalApps";

	public DefaultConfigProvider() {
	}

	/**
	 * Entry method to merge user-defined MonitoringConfiguration into a merged version that includes defaults
	 *
	 * @param monitoringConfig
	 *            the user-defined configuration
	 * @return the merged MonitoringConfiguration
	 */
	public MonitoringConfiguration mergeIntoMonitoringConfiguration(final MonitoringConfiguration monitoringConfig) {
		// An explicit user value wins. Otherwise MONITORING_ENABLED is read. Without it,
		// monitoring is on only when VCAP_APPLICATION is present.
		final boolean enabled = applyFallback(monitoringConfig.isMonitoringEnabled(), isMonitoringEnabledOnDeployment());
		final String prefix = applyFallback(monitoringConfig.getMonitoringObserverPrefix(), getDefaultMonitoringObserverPrefix());
		final String address = applyFallback(monitoringConfig.getMonitoringObserverAddress(), getDefaultMonitoringObserverAddress());
		final TimeUnit timeUnit = applyFallback(monitoringConfig.getTimeUnit(), getDefaultTimeUnit());
		final List<ObjectName> jvmMonitorsFilters = applyFallback(monitoringConfig.getJvmMonitorFilters(), getDefaultJvmMonitorFilters());
		// Monitors are merged, not replaced. A user monitor under the key "serviceInfoMonitor" is
		// overwritten by the default.
		final Map<String, CustomMonitor> monitors = mergeMonitors(monitoringConfig.getMonitors(), getDefaultMonitors());
		// Any non-null user list replaces the defaults entirely. An empty list therefore leaves no
		// observers.
		final List<MetricObserverFactory> observerFactories = applyFallback(monitoringConfig.getObserverFactories(), getDefaultObserverFactories());
		final Long pollInterval = applyFallback(monitoringConfig.getPollInterval(), getDefaultPollInterval());
		LOG.debug("####Starting servo####\n enabled: {}\n prefix: {}\n address: {}\n polling: {} {}\n filters: {} ", enabled, prefix, address, pollInterval, timeUnit, jvmMonitorsFilters);

		// A new object is returned and the caller's configuration is left untouched.
		final MonitoringConfiguration result = new MonitoringConfiguration();
		result.setMonitoringEnabled(enabled);
		result.setMonitoringObserverPrefix(prefix);
		result.setMonitoringObserverAddress(address);
		result.setTimeUnit(timeUnit);
		result.setJvmMonitorFilters(jvmMonitorsFilters);
		result.setMonitors(monitors);
		result.setObserverFactories(observerFactories);
		result.setPollInterval(pollInterval);

		return result;
	}

	/**
	 * @return default polling time
	 */
	public long getDefaultPollInterval() {
		final String pollingPeriod = getProperty(MONITORING_POLLING_PERIOD_KEY, String.valueOf(DEFAULT_POLLING_INTERVAL));
		try {
			// Only non-numeric input falls back to 120. Zero and negative numbers parse and are
			// passed on as they are.
			return Long.parseLong(pollingPeriod);
		} catch (final NumberFormatException e) {
			LOG.warn("Configured polling interval with key '" + MONITORING_POLLING_PERIOD_KEY + "' and value '" + pollingPeriod + " is not a number", e);
			return DEFAULT_POLLING_INTERVAL;
		}
	}

	/**
	 * @return default monitoring observer prefix if none is defined
	 */
	public String getDefaultMonitoringObserverPrefix() {
		final String organization = getOrganization();
		final String space = getSpace();
		// On Cloud Foundry the prefix is instance index, app name, TEAM_NAME, ENV_NAME and "apps".
		// Otherwise it is the dashed local IPv4 address, TEAM_NAME and "LocalApps".
		final String appInstanceInfo = getProperty(CF_INSTANCE_INFO_KEY, null);

		if (appInstanceInfo != null) {
			try {
				final JSONParser parser = new JSONParser();
				final JSONObject cfVCAPApplicationVariable = (JSONObject) parser.parse(appInstanceInfo);
				// Requires both "name" and "instance_index" in the JSON. Without them, or with text
				// that is no JSON, the local fallback is used.
				final String appName = cfVCAPApplicationVariable.get("name").toString();
				final String appInstanceIndex = cfVCAPApplicationVariable.get("instance_index").toString();

				return MonitoringUtils.join(appInstanceIndex, appName, space, organization, APPS);
			} catch (final ParseException | NullPointerException e) {
				LOG.error("Exception while parsing monitoring information: " + e.getMessage());
			}
		}
		// Fall back to local values.
		return MonitoringUtils.join(InetAddressUtils.getLocalInet4Address(), space, LOCAL_APPS);
	}

	private String getSpace() {
		return getProperty(HYBRIS_CF_TEAM_NAME_KEY, NO_TEAM);
	}

	private String getOrganization() {
		return getProperty(HYBRIS_CF_ENV_NAME_KEY, NO_ENV);
	}

	/**
	 * @return default monitoring observer address if none is defined
	 */
	public String getDefaultMonitoringObserverAddress() {
		return getProperty(MONITORING_ENDPOINT_KEY, DEFAULT_MONITORING_ENDPOINT);
	}

	/**
	 * @return default JVM filters
	 */
	public List<ObjectName> getDefaultJvmMonitorFilters() {
		final List<ObjectName> result = new ArrayList<>();
		try {
			// Each pattern matches every MBean of that type in the java.lang domain. If a later
			// entry fails, the earlier ones are still returned.
			result.add(new ObjectName("java.lang:type=OperatingSystem,*"));
			result.add(new ObjectName("java.lang:type=Memory,*"));
			result.add(new ObjectName("java.lang:type=Threading,*"));
		} catch (final MalformedObjectNameException e) {
			LOG.error("Exception while creating jmx filters for Monitoring: " + e.getMessage());
		}
		return result;
	}

	/**
	 * @return the property value defined with key MONITORING_ENABLED, or by default true when deployed on cloud
	 *         foundry and false otherwise
	 */
	public boolean isMonitoringEnabledOnDeployment() {
		// Any value other than "true", ignoring case, disables monitoring.
		return Boolean.valueOf(getProperty(MONITORING_ENABLED_KEY, Boolean.toString(isDeployedOnCF())));
	}

	/**
	 * @return default unit period
	 */
	public TimeUnit getDefaultTimeUnit() {
		return DEFAULT_TIME_UNIT;
	}

	/**
	 * @return default monitors
	 */
	public Map<String, CustomMonitor> getDefaultMonitors() {
		final Map<String, CustomMonitor> monitors = new HashMap<>();
		monitors.put("serviceInfoMonitor", new ServiceInfoMonitor());
		return monitors;
	}

	/**
	 * @return default observer factories
	 */
	public List<MetricObserverFactory> getDefaultObserverFactories() {
		// use the logging observer
		final MetricObserverFactory observerProvider = new LoggingMetricObserverFactory();
		return Collections.singletonList(observerProvider);
	}

	private boolean isDeployedOnCF() {
		return getProperty(CF_INSTANCE_INFO_KEY, null) != null;
	}

	/**
	 * @param key
	 *            the property key
	 * @param defaultValue
	 *            the value used if nothing is defined
	 * @return the system property for the given key, if not defined the environment variable, or the given default
	 *         otherwise
	 */
	String getProperty(final String key, final String defaultValue) {
		// A system property overrides an environment variable of the same name. An empty value is
		// not null and is used as it is.
		String result = System.getProperty(key);
		if (result == null) {
			result = System.getenv(key);
		}
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * applies the fallbackValue if value is null
	 *
	 * @param value
	 *            the value in question
	 * @param fallbackValue
	 *            the fallback
	 * @return only returns the fallbackValue if the value is null, otherwise the value
	 */
	private <T> T applyFallback(final T value, final T fallbackValue) {
		return value != null ? value : fallbackValue;
	}

	/**
	 * merges the given maps. In case of duplicate keys the last given map wins
	 *
	 * @param userMonitors
	 *            monitors with a lower priority
	 * @param defaultMonitors
	 *            monitors with a higher priority
	 * @return the merged map
	 */
	private Map<String, CustomMonitor> mergeMonitors(final Map<String, CustomMonitor> userMonitors, final Map<String, CustomMonitor> defaultMonitors) {
		// User monitors go in first, so defaults win on duplicate keys. A null map counts as
		// empty, and the result is always a new mutable map.
		final HashMap<String, CustomMonitor> mergedMap = new HashMap<>();

		if (userMonitors != null) {
			mergedMap.putAll(userMonitors);
		}

		if (defaultMonitors != null) {
			mergedMap.putAll(defaultMonitors);
		}

		return mergedMap;
	}

}
