package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.stubs.RiemannServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The example service on its real host: Jetty, Spring and Jersey as the example joins them.
 */
class ExampleServiceTest
{
	static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	static RiemannServerStandIn riemann;
	static Server server;
	static WebTarget service;

	@BeforeAll
	static void start() throws Exception
	{
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new java.io.OutputStream()
		{
			@Override
			public synchronized void write(final int b)
			{
				LOG.write(b);
				err.write(b);
			}
		}, true));
		System.setProperty("APP_NAME", "example");
		System.setProperty("APP_VERSION", "1.2.3");
		riemann = new RiemannServerStandIn(0);
		System.setProperty("riemann.address", "localhost:" + riemann.getPort());
		server = ExampleService.start(0);
		service = ClientBuilder.newClient().target(URI.create(server.getURI().toString()));
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
		riemann.close();
	}

	static void waitFor(final java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void statusAnswersAppInfo()
	{
		final Response response = service.path("status").request().get();
		assertEquals(200, response.getStatus());
		final Map<?, ?> body = response.readEntity(Map.class);
		assertEquals("example", body.get("appName"));
		assertEquals("1.2.3", body.get("appVersion"));
		assertEquals("OK", body.get("status"));
	}

	@Test
	void monitoringPublishesToLogAndRiemann() throws InterruptedException
	{
		waitFor(() -> LOG.toString().contains("MetricLogger - metric=java.lang.Memory"));
		waitFor(() -> riemann.getEvents().stream()
				.anyMatch(e -> "example-service".equals(e.get("host")) && e.get("service") != null));
	}
}
