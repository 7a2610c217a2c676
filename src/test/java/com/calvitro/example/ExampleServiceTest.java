package com.calvitro.example;

import static com.calvitro.example.RunningExample.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * Status and monitoring on the example's real host: Jetty, Spring and Jersey as the example joins them.
 */
class ExampleServiceTest
{
	@Test
	void statusAnswersAppInfo() throws Exception
	{
		final Response response = RunningExample.service().path("status").request().get();
		assertEquals(200, response.getStatus());
		final Map<?, ?> body = response.readEntity(Map.class);
		assertEquals("example", body.get("appName"));
		// The APP_VERSION property RunningExample sets.
		assertEquals("1.2.3", body.get("appVersion"));
		assertEquals("2026-12-17T00:00:00Z", body.get("appBuildTime"));
		assertEquals("OK", body.get("status"));
	}

	@Test
	void monitoringPublishesToLogAndRiemann() throws Exception
	{
		// Starts the host if needed; metrics appear over time, so both checks poll with waitFor.
		RunningExample.service();
		waitFor(() -> RunningExample.log().contains("MetricLogger - metric=java.lang.Memory"));
		// Needs an event from host example-service that names a service.
		waitFor(() -> RunningExample.standIns.riemann.getEvents().stream()
				.anyMatch(e -> "example-service".equals(e.get("host")) && e.get("service") != null));
	}
}
