package com.calvitro.monitoring.status.utils;

import com.calvitro.monitoring.status.endpoint.DefaultStatusResource;
import com.calvitro.monitoring.status.endpoint.StatusDataTranslator;
import com.calvitro.monitoring.status.endpoint.StatusResource;
import com.calvitro.monitoring.status.service.AppInfoProvider;
import com.calvitro.monitoring.status.service.AttributesProvider;
import com.calvitro.monitoring.status.service.MetricsProvider;
import com.calvitro.monitoring.status.service.StatusProvider;
import com.calvitro.monitoring.status.service.StatusService;
import com.calvitro.monitoring.status.service.impl.DefaultAppInfoProvider;
import com.calvitro.monitoring.status.service.impl.DefaultAttributesProvider;
import com.calvitro.monitoring.status.service.impl.DefaultMetricsProvider;
import com.calvitro.monitoring.status.service.impl.DefaultStatusProvider;
import com.calvitro.monitoring.status.service.impl.DefaultStatusService;

/**
 * Factory for StatusService components.
 */
public class StatusServiceFactory
{
	/**
	 * Create new AppInfoProvider.
	 *
	 * @return Instance of AppInfoProvider.
	 */
	public AppInfoProvider createAppInfoProvider()
	{
		// Each call gives a new instance with its own manifest cache.
		return new DefaultAppInfoProvider();
	}

	/**
	 * Create new StatusProvider.
	 *
	 * @return Instance of StatusProvider.
	 */
	public StatusProvider createStatusProvider()
	{
		return new DefaultStatusProvider();
	}

	/**
	 * Create new AttributesProvider.
	 *
	 * @return Instance of AttributesProvider.
	 */
	public AttributesProvider createAttributesProvider()
	{
		return new DefaultAttributesProvider();
	}

	/**
	 * Create new MetricsProvider.
	 *
	 * @return Instance of MetricsProvider.
	 */
	public MetricsProvider createMetricsProvider()
	{
		return new DefaultMetricsProvider();
	}

	/**
	 * Create new StatusService.
	 *
	 * @return Instance of StatusService.
	 */
	public StatusService createStatusService()
	{
		// Wired through the create methods, so a subclass that overrides one of them changes the
		// provider used here. Every call builds a separate service with fresh providers.
		final DefaultStatusService statusService = new DefaultStatusService();
		statusService.setAppInfoProvider(createAppInfoProvider());
		statusService.setAttributesProvider(createAttributesProvider());
		statusService.setMetricsProvider(createMetricsProvider());
		statusService.setStatusProvider(createStatusProvider());
		return statusService;
	}

	/**
	 * Create new StatusDataTranslator.
	 *
	 * @return Instance of StatusDataTranslator.
	 */
	public StatusDataTranslator createStatusDataTranslator()
	{
		return new StatusDataTranslator();
	}

	/**
	 * Create new StatusResource.
	 *
	 * @return Instance of StatusResource.
	 */
	public StatusResource createStatusResource()
	{
		// Gets its own new StatusService and translator. Resources created by separate calls share
		// no providers or manifest cache.
		final DefaultStatusResource statusResource = new DefaultStatusResource();
		statusResource.setStatusDataTranslator(createStatusDataTranslator());
		statusResource.setStatusService(createStatusService());
		return statusResource;
	}
}
