/*
 * Base of the HTTP stand-ins in stubs/: a JDK HTTP server on a loopback port that hands every
 * request to the stand-in's handle method, with JSON helpers.
 */
package com.calvitro.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StandInServer implements AutoCloseable
{
	protected static final ObjectMapper JSON = new ObjectMapper();
	protected final Logger log = LoggerFactory.getLogger(getClass());
	private final HttpServer server;

	protected StandInServer(final int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", exchange -> {
			try
			{
				handle(exchange);
			}
			catch (final Exception e)
			{
				log.warn("{} failed on {} {}", getClass().getSimpleName(), exchange.getRequestMethod(), exchange.getRequestURI(), e);
				respond(exchange, 500, "{\"message\":\"" + e + "\"}");
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		log.info("{} listening on {}", getClass().getSimpleName(), getUrl());
	}

	/** Answers one request. */
	protected abstract void handle(HttpExchange exchange) throws IOException;

	public String getUrl()
	{
		return "http://localhost:" + server.getAddress().getPort();
	}

	protected static String body(final HttpExchange exchange) throws IOException
	{
		try (InputStream in = exchange.getRequestBody())
		{
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	protected static void respond(final HttpExchange exchange, final int status, final String body) throws IOException
	{
		final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		}
	}

	protected static void respondJson(final HttpExchange exchange, final int status, final Object body) throws IOException
	{
		respond(exchange, status, JSON.writeValueAsString(body));
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
