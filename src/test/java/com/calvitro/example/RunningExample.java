package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.stubs.RiemannServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.eclipse.jetty.server.Server;

/**
 * The example service with its stand-ins, started once for all tests; its log is kept for them.
 */
final class RunningExample
{
	static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	static RiemannServerStandIn riemann;
	private static WebTarget service;

	private RunningExample()
	{
	}

	static synchronized WebTarget service() throws Exception
	{
		if (service == null)
		{
			final PrintStream err = System.err;
			System.setErr(new PrintStream(new OutputStream()
			{
				@Override
				public void write(final int b)
				{
					synchronized (LOG)
					{
						LOG.write(b);
					}
					err.write(b);
				}
			}, true));
			System.setProperty("APP_NAME", "example");
			System.setProperty("APP_VERSION", "1.2.3");
			riemann = new RiemannServerStandIn(0);
			System.setProperty("riemann.address", "localhost:" + riemann.getPort());
			System.setProperty("long.running.request.durationMs", "200");
			final Server server = ExampleService.start(0, WebCommonsTest.TestApplication.class);
			service = ClientBuilder.newClient().property("jersey.config.client.followRedirects", false)
					.target(server.getURI());
		}
		return service;
	}

	static String log()
	{
		synchronized (LOG)
		{
			return LOG.toString();
		}
	}

	static void waitFor(final BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
