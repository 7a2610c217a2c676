package com.calvitro.example;

import com.calvitro.cdm.commons.web.BaseResourceConfig;
import com.calvitro.cdm.commons.web.monitoring.JerseyPerformanceMonitoringFeature;
import com.calvitro.monitoring.status.endpoint.DefaultStatusResource;

/**
 * The example service's Jersey application.
 */
public class ExampleApplication extends BaseResourceConfig
{
	public ExampleApplication()
	{
		registerLongRunningAwareComponent(DefaultStatusResource.class);
		register(JerseyPerformanceMonitoringFeature.class);
	}
}
