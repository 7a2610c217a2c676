package com.calvitro.example;

import com.calvitro.monitoring.status.endpoint.StatusFeature;

import org.glassfish.jersey.server.ResourceConfig;

/**
 * The example service's Jersey application.
 */
public class ExampleApplication extends ResourceConfig
{
	public ExampleApplication()
	{
		register(StatusFeature.class);
	}
}
