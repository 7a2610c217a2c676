package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The example service with its stand-ins, started once for all tests; its log is kept for them.
 */
final class RunningExample
{
	/**
	 * Copy of everything written to System.err from start on; guarded by its own monitor because
	 * service threads write while tests read.
	 */
	static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	static ExampleStandIns standIns;
	private static WebTarget service;
	private static Server server;

	private RunningExample()
	{
	}

	/**
	 * Synchronized so concurrent first calls start only one server. Standard error is teed into
	 * LOG and the old stream before anything starts, so startup output is captured too.
	 */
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
			// The tests expect these values in the status and app-version answers.
			System.setProperty("APP_NAME", "example");
			System.setProperty("APP_VERSION", "1.2.3");
			standIns = new ExampleStandIns(true);
			System.setProperty("long.running.request.durationMs", "200");
			System.setProperty("batch.endpoint.requiredScope", "example.batch");
			// Port 0 picks a free port; the client targets the real one from server.getURI().
			server = ExampleService.start(0, WebCommonsTest.TestApplication.class);
			// Redirects are not followed, so tests see 307 answers and their Location.
			service = ClientBuilder.newClient().property("jersey.config.client.followRedirects", false)
					.target(server.getURI());
		}
		return service;
	}

	/** A bean of the running service's Spring context. */
	static <T> T bean(final String name, final Class<T> type)
	{
		final ServletContextHandler context = (ServletContextHandler) server.getHandler();
		return WebApplicationContextUtils.getRequiredWebApplicationContext(context.getServletContext()).getBean(name, type);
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
		// Polls up to 100 times, 100 ms apart, about 10 seconds, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
