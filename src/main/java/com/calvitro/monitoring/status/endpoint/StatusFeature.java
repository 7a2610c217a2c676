/*
 * Registers DefaultStatusResource with JAX-RS; returning true marks this feature as enabled.
 */
package com.calvitro.monitoring.status.endpoint;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

public class StatusFeature implements Feature
{
	@Override public boolean configure( final FeatureContext context )
	{
		context.register( DefaultStatusResource.class );
		return true;
	}
}
