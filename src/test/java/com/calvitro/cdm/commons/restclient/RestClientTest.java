package com.calvitro.cdm.commons.restclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.cdm.commons.hystrix.HystrixJobExecutor;
import com.calvitro.cdm.commons.oauth.exceptions.AccessTokenRequestException;
import com.calvitro.cdm.commons.restclient.exceptions.BackingServiceUnavailableException;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.calvitro.stubs.StandInServer;
import com.calvitro.stubs.TokenServerStandIn;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;
import com.sun.net.httpserver.HttpExchange;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The REST clients as a service's Spring XML creates them, against a loopback server.
 */
class RestClientTest
{
	/**
	 * Issues and validates the bearer tokens; tests revoke tokens on it to force 401 answers.
	 */
	static TokenServerStandIn tokens;
	static StandInServer server;
	/**
	 * Counts calls per request path across all tests, so paths must differ between tests for the
	 * counts to start at one.
	 */
	static final Map<String, AtomicInteger> CALLS = new ConcurrentHashMap<>();
	/**
	 * The copy-on-write list lets server threads append while the test reads.
	 */
	static final List<String> AUTHORIZATIONS = new CopyOnWriteArrayList<>();
	static ClassPathXmlApplicationContext spring;
	HystrixRequestContext context;

	@BeforeAll
	static void start() throws Exception
	{
		// The client id and secret given here must match the values the Spring context reads from
		// the properties set below.
		tokens = new TokenServerStandIn(0, "example-client", "example-secret");
		server = new StandInServer(0)
		{
			@Override
			protected void handle(final HttpExchange exchange) throws java.io.IOException
			{
				final String path = exchange.getRequestURI().getPath();
				// The count includes this call, so the first request to a path reports 1.
				final int calls = CALLS.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
				final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
				final Map<String, Object> answer = new HashMap<>();
				// Echoes each request header under its lowercased name, using the first value
				// only, so tests can check what the client sent.
				exchange.getRequestHeaders().forEach((name, values) -> answer.put(name.toLowerCase(), values.get(0)));
				answer.put("calls", calls);
				if (path.startsWith("/secure"))
				{
					AUTHORIZATIONS.add(authorization);
					respondJson(exchange, tokens.isValid(authorization) ? 200 : 401, answer);
				}
				else
				{
					// && binds tighter than ||, so the condition is "/down..." or "(/flaky... and
					// first call)". /down answers 503, the first call to a /flaky path answers 502
					// and its second answers 200, and every other path answers 200.
					respondJson(exchange, path.startsWith("/down") || path.startsWith("/flaky") && calls == 1 ? path.startsWith("/down") ? 503 : 502 : 200, answer);
				}
			}
		};
		// Set before the context is created so that the context can read them;
		// wrongClientCredentialsFail relies on the same mechanism to inject a bad secret.
		System.setProperty("token.url", tokens.getTokenUrl());
		System.setProperty("token.secret", "example-secret");
		spring = new ClassPathXmlApplicationContext("restclient-context.xml");
	}

	@AfterAll
	static void stop()
	{
		// Shuts down in the reverse order of creation.
		spring.close();
		server.close();
		tokens.close();
	}

	@BeforeEach
	void openContext()
	{
		// Request caching and the stored request variables live in this context, so each test
		// starts with an empty cache.
		context = HystrixRequestContext.initializeContext();
	}

	@AfterEach
	void closeContext()
	{
		// Shutting down discards the cache and variables, so cached responses cannot leak into the
		// next test.
		context.shutdown();
	}

	static RestClient client(final String name)
	{
		return spring.getBean(name, RestClient.class);
	}

	static Response get(final String client, final String path)
	{
		// Passes empty headers and blocks for the single response of the returned observable.
		return client(client).get(server.getUrl() + path, new MultivaluedHashMap<>(), "get").toBlocking().single();
	}

	static Object callsWithQuery(final String client, final String q)
	{
		// Returns the server's call count for the per-client query path, which shows whether a
		// call with a given query parameter was served from the cache.
		return client(client).get(server.getUrl() + "/query/" + client, new MultivaluedHashMap<>(), Collections.singletonMap("q", q), "get")
				.toBlocking().single().readEntity(Map.class).get("calls");
	}

	@Test
	void requestIdAndHopArePropagated()
	{
		RequestContextVariable.builder().withHeader("hybris-request-id", "r-7").withHeader("hybris-hop", "2")
				.withHeader("hybris-tenant", "t1").build().storeInHystrixContext();
		// The client should copy the stored request id and tenant and increase the hop count by
		// one, here from 2 to 3.
		final Map<?, ?> echoed = get("client", "/echo/1").readEntity(Map.class);
		assertEquals("r-7", echoed.get("hybris-request-id"));
		assertEquals("3", echoed.get("hybris-hop"));
		assertEquals("t1", echoed.get("hybris-tenant"));

		// Without a stored request id, the client must generate one rather than sending null or
		// the string "null".
		RequestContextVariable.builder().build().storeInHystrixContext();
		final Object generated = get("client", "/echo/2").readEntity(Map.class).get("hybris-request-id");
		assertNotNull(generated);
		assertNotEquals("null", generated);
	}

	@Test
	void retryStrategiesAndUnavailableBackingService()
	{
		RequestContextVariable.of("r", "1").storeInHystrixContext();
		// The default client retries the first call's 502, so the server sees 2 calls and the
		// caller gets 200.
		assertEquals(200, get("client", "/flaky/a").getStatus());
		assertEquals(2, CALLS.get("/flaky/a").get());
		// The no-retry client gives up after the single 502; the blocking call wraps the failure
		// in a RuntimeException whose cause is checked.
		final Throwable error = assertThrows(RuntimeException.class, () -> get("noRetryClient", "/flaky/b"));
		assertInstanceOf(BackingServiceUnavailableException.class, error.getCause());
		assertEquals(1, CALLS.get("/flaky/b").get());
		assertInstanceOf(BackingServiceUnavailableException.class,
				assertThrows(RuntimeException.class, () -> get("noRetryClient", "/down")).getCause());
	}

	@Test
	void cachedResponseIsReadAgain()
	{
		RequestContextVariable.of("r", "1").storeInHystrixContext();
		// The second identical call is answered from the request cache: the server counts one
		// call, and both responses can still be read and show calls=1.
		final Response first = get("client", "/cached");
		final Response second = get("client", "/cached");
		assertEquals(1, CALLS.get("/cached").get());
		assertEquals(1, first.readEntity(Map.class).get("calls"));
		assertEquals(1, second.readEntity(Map.class).get("calls"));
		// After invalidation the next call reaches the server again, which is now its second call.
		client("client").invalidateCache(server.getUrl() + "/cached", server.getUrl() + "/cached", "get");
		assertEquals(2, get("client", "/cached").readEntity(Map.class).get("calls"));
		// The 503 from the /down path must still surface as unavailable even though a cache is in
		// use.
		assertInstanceOf(BackingServiceUnavailableException.class,
				assertThrows(RuntimeException.class, () -> get("client", "/down/cached")).getCause());
		// Different query values must not share a cache entry: q=1 and q=2 each reach the server,
		// giving counts 1 and 2.
		assertEquals(1, callsWithQuery("client", "1"));
		assertEquals(2, callsWithQuery("client", "2"));
	}

	@Test
	void basicAuthentication()
	{
		RequestContextVariable.of("r", "1").storeInHystrixContext();
		// The expected header is the fixed value the configured credentials must produce.
		assertEquals("Basic dXNlcjpwYXNz", get("basicAuthClient", "/echo/basic").readEntity(Map.class).get("authorization"));
	}

	@Test
	void oauthTokenIsAcquiredReusedAndRenewedAfter401()
	{
		RequestContextVariable.builder().withHeader("hybris-tenant", "t1").build().storeInHystrixContext();
		// Cleared because the log is static and other tests also add to it.
		AUTHORIZATIONS.clear();
		assertEquals(200, get("oauthClient", "/secure/1").getStatus());
		assertEquals(200, get("oauthClient", "/secure/2").getStatus());
		// The second call reuses the token acquired for the first one.
		assertEquals(AUTHORIZATIONS.get(0), AUTHORIZATIONS.get(1));
		tokens.revoke(AUTHORIZATIONS.get(0).substring("Bearer ".length()));
		assertEquals(200, get("oauthClient", "/secure/3").getStatus());
		// Four entries: calls 1 and 2, then call 3 rejected with the revoked token, then call 3
		// sent again with a new token.
		assertEquals(4, AUTHORIZATIONS.size());
		assertFalse(AUTHORIZATIONS.get(3).equals(AUTHORIZATIONS.get(0)));
	}

	@Test
	void cachedOauthCallIsSentAgainWithFreshTokenAfter401()
	{
		// Uses its own tenant and path prefix so that tokens and cache entries from the plain
		// OAuth test do not interfere.
		RequestContextVariable.builder().withHeader("hybris-tenant", "t2").build().storeInHystrixContext();
		AUTHORIZATIONS.clear();
		assertEquals(200, get("cachedOauthClient", "/secure/cached/1").getStatus());
		tokens.revoke(AUTHORIZATIONS.get(0).substring("Bearer ".length()));
		assertEquals(200, get("cachedOauthClient", "/secure/cached/2").getStatus());
		// Three entries: the first call, then the second call rejected with the revoked token,
		// then the same call sent again with a fresh token.
		assertEquals(3, AUTHORIZATIONS.size());
		assertEquals(1, callsWithQuery("cachedOauthClient", "1"));
		assertEquals(2, callsWithQuery("cachedOauthClient", "2"));
	}

	@Test
	void wrongClientCredentialsFail()
	{
		// A separate context built after this property change picks up the bad secret, so
		// acquiring a token has to fail.
		System.setProperty("token.secret", "wrong");
		try (ClassPathXmlApplicationContext wrong = new ClassPathXmlApplicationContext("restclient-context.xml"))
		{
			RequestContextVariable.of("r", "1").storeInHystrixContext();
			// The failure is an AccessTokenRequestException rather than a call to the server; null
			// is passed as headers.
			assertThrows(AccessTokenRequestException.class, () -> wrong.getBean("oauthClient", RestClient.class)
					.get(server.getUrl() + "/secure/x", null, "get").toBlocking().single());
		}
		finally
		{
			// Restored in finally because test order is not fixed, and later contexts must again
			// read the right secret.
			System.setProperty("token.secret", "example-secret");
		}
	}

	@Test
	void jobRunsWithCallersContextWhichIsDestroyedAfterwards() throws Exception
	{
		RequestContextVariable.of("job-1", "1").storeInHystrixContext();
		final AtomicReference<HystrixRequestContext> jobContext = new AtomicReference<>();
		final String seen = HystrixJobExecutor.runAsyncWithContext(() -> {
			jobContext.set(HystrixRequestContext.getContextForCurrentThread());
			// The job sees the caller's stored request id, which shows that the caller's variables
			// were carried into its context.
			return RequestContextVariable.getCurrentRequestContextVar().getHybrisRequestId();
		}).toBlocking().single();
		assertEquals("job-1", seen);
		// Gives the executor time to shut down the job's context after the job completes.
		Thread.sleep(200);
		// a context whose state was shut down counts as not initialized
		HystrixRequestContext.setContextOnCurrentThread(jobContext.get());
		// Borrowing the job's context on this thread shows that it has been shut down.
		assertFalse(HystrixRequestContext.isCurrentThreadInitialized());
		// Puts the test's own context back so that closeContext shuts down the right one.
		HystrixRequestContext.setContextOnCurrentThread(context);
		// The job ran in a context of its own, not in the caller's.
		assertTrue(jobContext.get() != context);
	}
}
