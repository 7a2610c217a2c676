package com.calvitro.cdm.commons.enricher.web;

import com.calvitro.cdm.commons.events.web.ManualPushEventEndpoint;
import com.calvitro.cdm.commons.events.web.MetricsEndpoint;
import com.calvitro.cdm.commons.events.web.mappers.PushEventProducerExceptionMapper;
import com.calvitro.cdm.commons.web.BaseResourceConfig;
import com.calvitro.monitoring.status.endpoint.DefaultStatusResource;

/**
 * {@link BaseEnricherApplication} is a custom implementation of {@link BaseResourceConfig}. 
 * <br/>
 * It registers the following classes within the Jersey context:
 * <li>{@link DefaultStatusResource}
 * <li>{@link ManualPushEventEndpoint}
 * <li>{@link MetricsEndpoint}
 * <li>{@link PushEventProducerExceptionMapper}
 *
 */
public class BaseEnricherApplication extends BaseResourceConfig
{
	/**
	 * Registering in the constructor puts these resources and the exception mapper into every
	 * subclass. A subclass constructor runs after this one and can register more classes.
	 */
	public BaseEnricherApplication()
	{
		register(DefaultStatusResource.class);
		register(ManualPushEventEndpoint.class);
		register(MetricsEndpoint.class);
		register(PushEventProducerExceptionMapper.class);
	}
}
