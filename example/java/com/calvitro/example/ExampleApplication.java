package com.calvitro.example;

import com.calvitro.cdm.commons.enricher.web.BaseEnricherApplication;
import com.calvitro.cdm.commons.events.web.PubSubPushEventEndpoint;
import com.calvitro.cdm.commons.web.monitoring.JerseyPerformanceMonitoringFeature;

/**
 * The example service's Jersey application: an enricher that also takes PubSub push.
 */
public class ExampleApplication extends BaseEnricherApplication
{
	public ExampleApplication()
	{
		registerLongRunningAwareComponent(PubSubPushEventEndpoint.class);
		register(JerseyPerformanceMonitoringFeature.class);
	}
}
