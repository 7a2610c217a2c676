package com.calvitro.example;

import com.calvitro.stubs.ContextRepositoryStandIn;
import com.calvitro.stubs.EnricherAuthorizationStandIn;
import com.calvitro.stubs.PubSubHubStandIn;
import com.calvitro.stubs.RiemannServerStandIn;
import com.calvitro.stubs.SecureGraphStandIn;
import com.calvitro.stubs.TokenServerStandIn;

import java.io.IOException;

/**
 * The stand-ins of stubs/ that the example service talks to, started on loopback; their addresses
 * are handed to the service's Spring XML as system properties.
 */
public final class ExampleStandIns
{
	public final RiemannServerStandIn riemann;
	public final TokenServerStandIn tokens;
	public final PubSubHubStandIn hub;
	public final ContextRepositoryStandIn context;
	public final EnricherAuthorizationStandIn enricherAuthorization;
	public final SecureGraphStandIn graph;

	/**
	 * @param anyPort true to take free ports, false for the ports of the settings (or their defaults)
	 */
	public ExampleStandIns(final boolean anyPort) throws IOException
	{
		riemann = new RiemannServerStandIn(port(anyPort, "riemann.port", 5555));
		System.setProperty("riemann.address", "localhost:" + riemann.getPort());
		tokens = new TokenServerStandIn(port(anyPort, "token.port", 8091), "example-client", "example-secret");
		System.setProperty("token.url", tokens.getTokenUrl());
		hub = new PubSubHubStandIn(port(anyPort, "pubsub.port", 8092));
		System.setProperty("pubsub.url", hub.getUrl());
		context = new ContextRepositoryStandIn(port(anyPort, "context.port", 8093), tokens);
		enricherAuthorization = new EnricherAuthorizationStandIn(port(anyPort, "enricher.authorization.port", 8094));
		System.setProperty("enricher.authorization.url", enricherAuthorization.getUrl());
		graph = new SecureGraphStandIn(port(anyPort, "graph.port", 8095));
		System.setProperty("secure.graph.url", graph.getUrl());
	}

	private static int port(final boolean anyPort, final String setting, final int defaultPort)
	{
		return anyPort ? 0 : Integer.getInteger(setting, defaultPort);
	}
}
