package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.cdm.commons.hystrix.collapser.CollapserException;
import com.calvitro.cdm.commons.restclient.RestClient;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.calvitro.stubs.StandInServer;
import com.netflix.hystrix.HystrixRequestLog;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import rx.Observable;

/**
 * The batch endpoint on the example's host, and client-side collapsing into it.
 */
class BatchTest
{
	/**
	 * Posts the body to the t1 batch endpoint as tenant t1 with the given scopes header;
	 * example.batch is the scope RunningExample sets as required.
	 */
	private static Response batch(final String scopes, final String body) throws Exception
	{
		return RunningExample.service().path("t1/batch").request().header("hybris-tenant", "t1")
				.header("hybris-client", "example.caller").header("hybris-scopes", scopes).post(Entity.json(body));
	}

	/**
	 * Builds one sub-request as JSON text: a GET on the path whose headers map holds the tenant as
	 * a one-element list.
	 */
	private static String subRequest(final String path, final String tenant)
	{
		return "{\"path\":\"" + path + "\",\"method\":\"GET\",\"headers\":{\"hybris-tenant\":[\"" + tenant + "\"]}}";
	}

	@Test
	void batchAnswersEachSubRequest() throws Exception
	{
		// a and b run as tenant t1 like the batch itself; c names t2, which the test expects to
		// fail alone with 400 while the others still answer 200.
		final Response response = batch("example.batch",
				"{\"a\":" + subRequest("/status", "t1") + ",\"b\":" + subRequest("/metrics", "t1") + ",\"c\":" + subRequest("/status", "t2") + "}");
		assertEquals(200, response.getStatus());
		final Map<?, ?> answers = response.readEntity(Map.class);
		// Each answer carries statusCode and the sub-response's parsed body.
		assertEquals(200, ((Map<?, ?>) answers.get("a")).get("statusCode"));
		assertEquals("example", ((Map<?, ?>) ((Map<?, ?>) answers.get("a")).get("body")).get("appName"));
		assertTrue(((Map<?, ?>) ((Map<?, ?>) answers.get("b")).get("body")).containsKey("metrics"));
		assertEquals(400, ((Map<?, ?>) answers.get("c")).get("statusCode"));
	}

	@Test
	void oversizedBatchAndMissingScopeAreRefused() throws Exception
	{
		final StringBuilder body = new StringBuilder("{");
		// Eleven sub-requests, r0 to r10, which the expected 400 shows is more than the endpoint
		// accepts.
		for (int i = 0; i < 11; i++)
		{
			// Only the first entry goes without a leading comma, so the object stays valid JSON.
			body.append(i == 0 ? "" : ",").append("\"r").append(i).append("\":").append(subRequest("/status", "t1"));
		}
		assertEquals(400, batch("example.batch", body.append("}").toString()).getStatus());
		// A scope other than the required one is refused with 403.
		assertEquals(403, batch("other.scope", "{\"a\":" + subRequest("/status", "t1") + "}").getStatus());
	}

	@Test
	void collapsedCallsGoOutAsOneBatch() throws Exception
	{
		// Service root without its trailing slash, so base + "/status" has a single slash.
		final String base = RunningExample.service().getUri().toString().replaceAll("/$", "");
		// Set before the Spring context is refreshed; the collapsed calls below go to this base.
		System.setProperty("collapse.service.url", base);
		try (StandInServer elsewhere = new StandInServer(0)
		{
			@Override
			protected void handle(final HttpExchange exchange) throws java.io.IOException
			{
				// answers every sub-request but those for /missing
				final Map<?, ?> requests = JSON.readValue(body(exchange), Map.class);
				// Ids whose request is for /missing get no entry, so the batch answer has no
				// result for them; the others get only statusCode 200.
				final Map<Object, Object> answers = new HashMap<>();
				requests.forEach((id, request) -> {
					if (!"/missing".equals(((Map<?, ?>) request).get("path")))
					{
						answers.put(id, JSON.convertValue(JSON.createObjectNode().put("statusCode", 200), Map.class));
					}
				});
				respondJson(exchange, 200, answers);
			}
		}; ClassPathXmlApplicationContext spring = new ClassPathXmlApplicationContext())
		{
			System.setProperty("collapse.other.url", elsewhere.getUrl());
			spring.setConfigLocation("restclient-context.xml");
			spring.refresh();
			final RestClient client = spring.getBean("collapsingClient", RestClient.class);
			// Collapsing works within one Hystrix request context, so both calls share it; it is
			// shut down in finally.
			final HystrixRequestContext context = HystrixRequestContext.initializeContext();
			try
			{
				// Tenant t1 is stored in the Hystrix context, since the per-call headers carry
				// only the client.
				RequestContextVariable.builder().withHeader("hybris-tenant", "t1").build().storeInHystrixContext();
				final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
				headers.putSingle("hybris-client", "example.caller");
				// Both calls use the collapser key collapsed, which groups them for one batch.
				final Observable<Response> status = client.get(base + "/status", headers, "collapsed");
				final Observable<Response> metrics = client.get(base + "/metrics", headers, "collapsed");
				// zip waits for both answers; the command count below shows they went out
				// together.
				final Response[] both = Observable.zip(status, metrics, (s, m) -> new Response[] { s, m }).toBlocking().single();
				// Each entity is read twice; the test expects the collapsed responses to allow
				// repeated reads with the same content.
				for (int read = 0; read < 2; read++)
				{
					assertEquals(200, both[0].getStatus());
					assertEquals("example", both[0].readEntity(Map.class).get("appName"));
					assertTrue(both[1].readEntity(Map.class).containsKey("metrics"));
				}
				// Exactly one executed command has a key starting collapsed-collapsed: the single
				// batch command behind both calls.
				assertEquals(1, HystrixRequestLog.getCurrentRequest().getAllExecutedCommands().stream()
						.filter(c -> c.getCommandKey().name().startsWith("collapsed-collapsed")).count());

				final String event = "{\"tenant\":\"t1\",\"payload\":{\"context\":{\"location\":\"" + RunningExample.standIns.context.getUrl()
						+ "/t1/data/none\",\"consentRefId\":\"c1\"}}}";
				// the push endpoint answers 202 only for the event itself, not for a wrapper around it
				final Map<?, ?> eventMap = new com.fasterxml.jackson.databind.ObjectMapper().readValue(event, Map.class);
				// A POST through the same key still answers 202, the status the push endpoint
				// gives the event.
				assertEquals(202, client.post(base + "/t1/events", () -> Entity.json(eventMap), null, headers, "collapsed")
						.toBlocking().single().getStatus());

				final Observable<Response> ok = client.get(elsewhere.getUrl() + "/ok", headers, "collapsed-elsewhere");
				final Observable<Response> missing = client.get(elsewhere.getUrl() + "/missing", headers, "collapsed-elsewhere")
						.onErrorReturn(t -> Response.status(599).entity(t).build());
				final Response[] answers = Observable.zip(ok, missing, (o, m) -> new Response[] { o, m }).toBlocking().single();
				assertEquals(200, answers[0].getStatus());
				// The unanswered call surfaces as a CollapserException while the other call in the
				// same batch succeeds.
				assertInstanceOf(CollapserException.class, answers[1].getEntity());
			}
			finally
			{
				context.shutdown();
			}
		}
	}

}
