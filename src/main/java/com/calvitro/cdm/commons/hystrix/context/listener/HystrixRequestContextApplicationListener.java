/*
 * Plugs into Jersey's monitoring as an application listener and hands each request a new
 * HystrixRequestContextEventListener, so every request keeps its own context field. Application
 * events are ignored.
 */
package com.calvitro.cdm.commons.hystrix.context.listener;

import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;

public class HystrixRequestContextApplicationListener implements ApplicationEventListener
{
	public void onEvent(final ApplicationEvent event)
	{
		// application events are ignored
	}

	public HystrixRequestContextEventListener onRequest(final RequestEvent requestEvent)
	{
		return new HystrixRequestContextEventListener();
	}
}
