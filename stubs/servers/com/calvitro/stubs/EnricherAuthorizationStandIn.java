/*
 * Stand-in for the enricher authorization service: PUT /enrichers/{id}/{version} stores an
 * enricher's registration (201, or 200 when it replaces one), GET returns it (404 when absent).
 */
package com.calvitro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnricherAuthorizationStandIn extends StandInServer
{
	private final Map<String, String> registrations = new ConcurrentHashMap<>();

	public EnricherAuthorizationStandIn(final int port) throws IOException
	{
		super(port);
	}

	@Override
	protected void handle(final HttpExchange exchange) throws IOException
	{
		final String path = exchange.getRequestURI().getPath();
		if (!path.matches("/enrichers/[^/]+/[^/]+"))
		{
			respond(exchange, 404, null);
		}
		else if ("PUT".equals(exchange.getRequestMethod()))
		{
			final String registration = body(exchange);
			JSON.readTree(registration);
			log.info("Enricher authorization stand-in accepted the registration {}: {}", path, registration);
			respond(exchange, registrations.put(path, registration) == null ? 201 : 200, null);
		}
		else
		{
			final String registration = registrations.get(path);
			respond(exchange, registration == null ? 404 : 200, registration);
		}
	}
}
