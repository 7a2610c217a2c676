package com.calvitro.example;

import com.calvitro.cdm.commons.enricher.web.BaseEnricherApplication;
import com.calvitro.cdm.commons.events.web.PubSubPushEventEndpoint;
import com.calvitro.cdm.commons.web.monitoring.JerseyPerformanceMonitoringFeature;
import com.calvitro.yprofile.collapser.batch.web.BatchEndpoint;

/**
 * The example service's Jersey application: an enricher that also takes PubSub push and batches.
 */
public class ExampleApplication extends BaseEnricherApplication
{
	public ExampleApplication()
	{
		registerLongRunningAwareComponent(BatchEndpoint.class);
		register(PubSubPushEventEndpoint.class);
		register(JerseyPerformanceMonitoringFeature.class);
	}
}
