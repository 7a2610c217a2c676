/*
 * Stand-in for the context repository: JSON documents under /{tenant}/data/… kept in memory (PUT
 * stores, GET returns, 404 when absent). It refuses with 401 a request whose bearer token the
 * token stand-in did not issue.
 */
package com.calvitro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContextRepositoryStandIn extends StandInServer
{
	private final TokenServerStandIn tokens;
	private final Map<String, String> documents = new ConcurrentHashMap<>();

	public ContextRepositoryStandIn(final int port, final TokenServerStandIn tokens) throws IOException
	{
		super(port);
		this.tokens = tokens;
	}

	@Override
	protected void handle(final HttpExchange exchange) throws IOException
	{
		final String path = exchange.getRequestURI().getPath();
		if (!tokens.isValid(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			log.info("Context repository stand-in refused {} {} without a valid token", exchange.getRequestMethod(), path);
			respond(exchange, 401, "{\"message\":\"invalid token\"}");
		}
		else if (!path.matches("/[^/]+/data/.+"))
		{
			respond(exchange, 404, null);
		}
		else if ("PUT".equals(exchange.getRequestMethod()))
		{
			final String document = body(exchange);
			JSON.readTree(document);
			respond(exchange, documents.put(path, document) == null ? 201 : 200, null);
		}
		else
		{
			final String document = documents.get(path);
			respond(exchange, document == null ? 404 : 200, document);
		}
	}
}
