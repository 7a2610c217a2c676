/*
 * Ties a Hystrix request context and the SLF4J logging context to one Jersey request. When the
 * resource method starts, the listener opens the context, stores request variables built from
 * headers, and copies selected headers into the MDC. When the request finishes, it removes those
 * MDC keys and shuts the context down if the stored variable allows auto close.
 */
package com.calvitro.cdm.commons.hystrix.context.listener;

import com.google.common.collect.ImmutableMap;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Map;

import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class HystrixRequestContextEventListener implements RequestEventListener
{
	private static final Logger LOG = LoggerFactory.getLogger(HystrixRequestContextEventListener.class);

	/**
	 * The field is volatile so the context set at method start is visible when FINISHED is
	 * handled, which may happen on a different thread.
	 */
	private volatile HystrixRequestContext context;

	/**
	 * Maps request header names to MDC keys; a header missing from a request leaves its key unset.
	 */
	private static final Map<String, String> HEADER_TO_MDC_MAPPING = new ImmutableMap.Builder<String, String>()
			.put("hybris-tenant", "tenant")
			.put("hybris-client", "client")
			.put("hybris-hop", "hop")
			.put("hybris-request-id", "requestId")
			.put("X-VCAP-Request-ID", "vcapRequestId")
			.put("hybris-context-trace-id", "contextTraceId")
			.build();

	@Override
	public void onEvent(final RequestEvent event)
	{
		try
		{
			switch (event.getType())
			{
				case RESOURCE_METHOD_START:
					if (LOG.isTraceEnabled())
					{
						LOG.trace("HystrixRequestContext initializing in thread " + Thread.currentThread().getName()
								+ "  in request " + event.getUriInfo().getPath() + " "
								+ event.getContainerRequest().getMethod());
					}
					// The context is opened first, so a Hystrix context exists on this thread
					// before the request variables are built and stored.
					context = HystrixRequestContext.initializeContext();
					setUpRequestContext(event.getContainerRequest());
					setUpLogContext(event.getContainerRequest());
					break;
				case FINISHED:
					// Teardown is skipped when this thread has no Hystrix context, or when the
					// stored variable turns off auto close. In that case shutdown is left to other
					// code, which can call tearDownLogContextAndShutdown.
					if (HystrixRequestContext.isCurrentThreadInitialized())
					{
						if (RequestContextVariable.getCurrentRequestContextVar().isAutoClose())
						{
							tearDownLogContextAndShutdown(context);
						}
					}
					break;
				default:
					//no action for another cases
					break;
			}
		}
		catch (final Exception e)
		{
			// Exceptions are logged and swallowed here, so they do not propagate out of the event
			// callback.
			LOG.error("Error during HystrixRequestContext processing.", e);
		}
	}

	public static void tearDownLogContextAndShutdown(final HystrixRequestContext requestContext)
	{
		tearDownLogContext();
		if (requestContext != null)
		{
			LOG.trace("Shutting down HystrixRequestContext in thread {}", Thread.currentThread().getName());
			requestContext.shutdown();
		}
		else
		{
			LOG.debug("HystrixRequestContext is null in thread {}", Thread.currentThread().getName());
		}
	}

	private void setUpRequestContext(final ContainerRequest request)
	{
		RequestContextVariable.builder()
				.withHeader("hybris-request-id",
						request.getHeaderString("hybris-request-id"))
				.withHeader("hybris-hop", request.getHeaderString("hybris-hop"))
				.withHeadersAutoPropagated(request)
				.build()
				.storeInHystrixContext();
	}

	private void setUpLogContext(final ContainerRequest request)
	{
		// The whole MDC is cleared first, so values left on a reused thread by an earlier request
		// do not leak into this one.
		MDC.clear();
		for (final Map.Entry<String, String> entry : HEADER_TO_MDC_MAPPING.entrySet())
		{
			final String value = request.getHeaderString(entry.getKey());
			if (value != null)
			{
				MDC.put(entry.getValue(), value);
			}
		}
	}

	private static void tearDownLogContext()
	{
		// Only the mapped keys are removed; any other MDC entries stay in place.
		HEADER_TO_MDC_MAPPING.values().forEach(MDC::remove);
	}
}
