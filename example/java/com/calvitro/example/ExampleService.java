package com.calvitro.example;


import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import com.sap.cloud.yaas.servicesdk.ramlrewriter.filter.RamlRewriterFilter;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.ws.rs.core.Application;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.web.context.ContextLoaderListener;

/**
 * The example enricher service: the library in embedded Jetty, with Spring (example-context.xml)
 * and Jersey (ExampleApplication) joined by jersey-spring5. The main also starts the stand-ins of
 * stubs/ that the service talks to, on loopback.
 */
public final class ExampleService
{
	private ExampleService()
	{
	}

	public static void main(final String[] args) throws Exception
	{
		new ExampleStandIns(false);
		final Server server = start(Integer.getInteger("example.port", 8080));
		server.join();
	}

	/**
	 * Starts the service on localhost; port 0 takes a free one.
	 */
	public static Server start(final int port) throws Exception
	{
		return start(port, ExampleApplication.class);
	}

	/**
	 * Starts the service with the given Jersey application.
	 */
	public static Server start(final int port, final Class<? extends Application> application) throws Exception
	{
		final Server server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);

		final ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.setInitParameter("contextConfigLocation", "classpath:example-context.xml");
		context.addEventListener(new ContextLoaderListener());
		final ServletHolder jersey = new ServletHolder(new ServletContainer());
		jersey.setInitParameter("javax.ws.rs.Application", application.getName());
		jersey.setInitOrder(1);
		context.addServlet(jersey, "/*");
		// meta-data/api.raml, served by the container and rewritten for each request
		context.setBaseResource(Resource.newClassPathResource("/webapp"));
		context.addServlet(DefaultServlet.class, "/meta-data/*");
		context.addFilter(RamlRewriterFilter.class, "/meta-data/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}
}
