/*
 * Checks how DefaultConfigProvider builds monitoring settings from system properties such as
 * MONITORING_ENABLED, VCAP_APPLICATION, TEAM_NAME, ENV_NAME and MONITORING_POLLING_TIME. It also
 * checks how a user configuration overrides those defaults, and how the service-info monitor and
 * the Riemann observer handle incomplete input. The properties are JVM-wide, so each test clears
 * them afterwards.
 */
package com.calvitro.monitoring.metrics.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.monitoring.metrics.MonitoringConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DefaultConfigProviderTest
{
	private final DefaultConfigProvider provider = new DefaultConfigProvider();

	@AfterEach
	void clear()
	{
		// Clearing after each test keeps results independent of test order, since every test reads
		// the same JVM-wide properties.
		System.clearProperty("MONITORING_ENABLED");
		System.clearProperty("VCAP_APPLICATION");
		System.clearProperty("MONITORING_POLLING_TIME");
		System.clearProperty("TEAM_NAME");
		System.clearProperty("ENV_NAME");
	}

	@Test
	void userValuesWinOverDefaults()
	{
		// The property asks for monitoring, but the user's false still wins, as do its prefix and
		// interval.
		System.setProperty("MONITORING_ENABLED", "true");
		final MonitoringConfiguration user = new MonitoringConfiguration();
		user.setMonitoringEnabled(false);
		user.setMonitoringObserverPrefix("mine");
		user.setPollInterval(7);
		final MonitoringConfiguration merged = provider.mergeIntoMonitoringConfiguration(user);
		assertFalse(merged.isMonitoringEnabled());
		assertEquals("mine", merged.getMonitoringObserverPrefix());
		assertEquals(7L, merged.getPollInterval());
		// The merged configuration keeps a single default observer factory even though the user
		// set none.
		assertEquals(1, merged.getObserverFactories().size());
	}

	@Test
	void enabledFollowsMonitoringEnabledThenCloudFoundry()
	{
		// With neither property set monitoring is off, any VCAP_APPLICATION turns it on, and an
		// explicit MONITORING_ENABLED=false overrides it.
		assertFalse(provider.isMonitoringEnabledOnDeployment());
		System.setProperty("VCAP_APPLICATION", "{}");
		assertTrue(provider.isMonitoringEnabledOnDeployment());
		System.setProperty("MONITORING_ENABLED", "false");
		assertFalse(provider.isMonitoringEnabledOnDeployment());
	}

	@Test
	void prefixFromCloudFoundryOrLocalFallback()
	{
		System.setProperty("TEAM_NAME", "team");
		System.setProperty("ENV_NAME", "env");
		assertTrue(provider.getDefaultMonitoringObserverPrefix().endsWith("team.LocalApps"));
		System.setProperty("VCAP_APPLICATION", "{}");
		// A VCAP_APPLICATION without a name still takes the local fallback.
		assertTrue(provider.getDefaultMonitoringObserverPrefix().endsWith("team.LocalApps"));
		System.setProperty("VCAP_APPLICATION", "{\"name\":\"app\",\"instance_index\":3}");
		// Built as instance_index.name.TEAM_NAME.ENV_NAME.apps, so 3, app, team and env give
		// "3.app.team.env.apps".
		assertEquals("3.app.team.env.apps", provider.getDefaultMonitoringObserverPrefix());
	}

	@Test
	void serviceInfoFromCloudFoundryOrFallback()
	{
		// The monitor is fetched before VCAP_APPLICATION is set, yet its result follows each
		// change, so the value is read when getSeviceIPandPort is called.
		final ServiceInfoMonitor monitor = (ServiceInfoMonitor) provider.getDefaultMonitors().get("serviceInfoMonitor");
		System.setProperty("VCAP_APPLICATION", "{\"host\":\"h\",\"port\":8080}");
		assertEquals("h_8080", monitor.getSeviceIPandPort());
		System.setProperty("VCAP_APPLICATION", "{\"host\":\"h\"}");
		// A host without a port gives the fallback text.
		assertEquals("Unknow_Host_and_Port", monitor.getSeviceIPandPort());
	}

	@Test
	void nonNumericPollingTimeFallsBack()
	{
		System.setProperty("MONITORING_POLLING_TIME", "soon");
		// A value that is not a number falls back to 120 instead of throwing.
		assertEquals(120L, provider.getDefaultPollInterval());
		System.setProperty("MONITORING_POLLING_TIME", "30");
		assertEquals(30L, provider.getDefaultPollInterval());
	}

	@Test
	void riemannObserverRejectsAddressWithoutPort()
	{
		// An address without a port is refused when the observer is constructed.
		assertThrows(IllegalArgumentException.class,
				() -> new RiemannMetricObserver("p", "localhost", null, 10));
	}
}
