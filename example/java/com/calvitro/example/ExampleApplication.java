package com.calvitro.example;

import com.calvitro.monitoring.status.endpoint.StatusFeature;
import com.sap.cloud.yaas.servicesdk.apiconsole.web.ApiConsoleEndpoint;
import com.sap.cloud.yaas.servicesdk.apiconsole.web.RootApiConsoleEndpoint;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * The example service's Jersey application.
 */
public class ExampleApplication extends ResourceConfig
{
	public ExampleApplication()
	{
		register(StatusFeature.class);
		register(ApiConsoleEndpoint.class);
		register(RootApiConsoleEndpoint.class);
	}
}
