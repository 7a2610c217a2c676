/*
 * Exercises the example's host through real HTTP calls, using a small nested resource that is
 * registered alongside the example's own components. Each test calls an endpoint through request,
 * which builds on RunningExample's client, and most then pass the response to expect. Expect
 * checks the status and reads the JSON error or result body into a map. The cases cover exceptions
 * mapped to status codes and error bodies, an async error path, bean validation of tenant, client
 * and credential headers, the per-request context, and the long-running request log.
 */
package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.cdm.commons.service.exceptions.ResourceConflictException;
import com.calvitro.cdm.commons.service.exceptions.ResourceNotFoundException;
import com.calvitro.cdm.commons.service.exceptions.ServiceException;
import com.calvitro.cdm.commons.service.exceptions.UnauthorizedException;
import com.calvitro.cdm.commons.web.ErrorCallback;
import com.calvitro.cdm.commons.web.models.RequestContextVariable;
import com.calvitro.cdm.commons.web.models.YProfileMandatoryCredentialsAware;
import com.calvitro.cdm.commons.web.models.YaaSAware;
import com.calvitro.cdm.commons.web.validator.YProfileAccessVerifier;
import com.netflix.hystrix.exception.HystrixRuntimeException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import javax.validation.Valid;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import rx.Observable;

/**
 * The error contract, request validation and request context on the example's host, with a small
 * resource of a service built on the library.
 */
class WebCommonsTest
{
	/** The example's application plus the test resource. */
	public static class TestApplication extends ExampleApplication
	{
		public TestApplication()
		{
			// The slow-request test below waits for the long-running log line about this
			// resource's endpoint, so it relies on the resource being registered through this
			// call.
			registerLongRunningAwareComponent(TestResource.class);
		}
	}

	/** What a service's resource does. */
	@Path("/test")
	@Produces(MediaType.APPLICATION_JSON)
	public static class TestResource
	{
		/**
		 * Only the credential pairs listed here pass: the profile test gets 200 for "other:pass"
		 * and 403 for "admin" with a different password.
		 */
		private final YProfileAccessVerifier verifier = new YProfileAccessVerifier("admin:secret, other:pass");

		@GET
		@Path("throw/{kind}")
		public String fail(@PathParam("kind") final String kind) throws Exception
		{
			// The kind in the path picks the exception, and the test table expects a different
			// status for each kind; any kind not listed here ends in IllegalStateException and a
			// 500.
			switch (kind)
			{
				case "service": throw new ServiceException("service failed");
				case "missing": throw new ResourceNotFoundException("no such thing");
				case "conflict": throw new ResourceConflictException("already there");
				case "unauthorized": throw new UnauthorizedException("not you");
				case "argument": throw new IllegalArgumentException("bad argument");
				case "webapp": throw new NotAcceptableException("not acceptable");
				// Both Hystrix cases throw the same wrapper type, so the status has to come from
				// the cause: the test expects 408 for a timeout and 429 for a rejected execution.
				case "timeout": throw hystrix(new TimeoutException());
				case "rejected": throw hystrix(new RejectedExecutionException());
				default: throw new IllegalStateException("unexpected");
			}
		}

		private static HystrixRuntimeException hystrix(final Exception cause)
		{
			// Only the failure type, the message and the cause are given; the command class and
			// the fallback exception are null.
			return new HystrixRuntimeException(HystrixRuntimeException.FailureType.COMMAND_EXCEPTION, null, "failed", cause, null);
		}

		@GET
		@Path("async")
		public void async(@Suspended final AsyncResponse response)
		{
			// The error never reaches the method's return; it is delivered through ErrorCallback
			// to the suspended response, and the test expects a 409 body carrying "async
			// conflict".
			Observable.error(new ResourceConflictException("async conflict")).subscribe(value -> { }, new ErrorCallback(response));
		}

		@POST
		@Path("{tenant}/payload")
		@Consumes(MediaType.APPLICATION_JSON)
		public Map<String, Object> payload(@Valid @BeanParam final YaaSAware yaas, final Map<String, Integer> body)
		{
			// Reads the request id and the propagated headers captured for this request, so the
			// reply shows what the host put into the context. For example, body {"a":1}, request
			// id r-1 and tenant t1 give "1 r-1 t1".
			final RequestContextVariable context = RequestContextVariable.getCurrentRequestContextVar();
			return Collections.<String, Object> singletonMap("seen", body.size() + " " + context.getHybrisRequestId() + " "
					+ context.getDefaultPropagatedReqHeaders().get("hybris-tenant"));
		}

		@GET
		@Path("profile")
		public String profile(@Valid @BeanParam final YProfileMandatoryCredentialsAware credentials)
		{
			// A missing credentials header is rejected by @Valid before this line and gives 400.
			// Credentials that do not match make verifyAccess fail, which the test expects as a
			// 403 of type insufficient_permissions.
			verifier.verifyAccess(credentials);
			return "\"ok\"";
		}

		@GET
		@Path("slow")
		public String slow() throws InterruptedException
		{
			// Sleeps 400 ms so that the request is reported in the log as long running.
			Thread.sleep(400);
			return "\"done\"";
		}
	}

	/**
	 * The status is asserted before the body is read, so a wrong status fails with the status
	 * mismatch instead of a parse error. Jackson reads small JSON numbers as Integer, which lets
	 * callers compare "status" with an int.
	 */
	private static Map<?, ?> expect(final int status, final Response response)
	{
		assertEquals(status, response.getStatus());
		return response.readEntity(Map.class);
	}

	private static Invocation.Builder request(final String path) throws Exception
	{
		// Paths are relative to the running example's service target, and every call asks for
		// JSON.
		return RunningExample.service().path(path).request(MediaType.APPLICATION_JSON);
	}

	@Test
	void exceptionsMapToStatusAndErrorMessage() throws Exception
	{
		// Each row holds the path kind, the expected status and the expected message; null means
		// the message is not checked. "other" falls to the resource's default branch and gives
		// 500.
		final String[][] cases = { { "service", "500", "service failed" }, { "missing", "404", "no such thing" },
				{ "conflict", "409", "already there" }, { "unauthorized", "403", "not you" }, { "argument", "400", null },
				{ "webapp", "406", null }, { "timeout", "408", null }, { "rejected", "429", null }, { "other", "500", null } };
		for (final String[] c : cases)
		{
			final Map<?, ?> body = expect(Integer.parseInt(c[1]), request("test/throw/" + c[0]).get());
			assertEquals(Integer.parseInt(c[1]), body.get("status"), c[0]);
			if (c[2] != null)
			{
				assertEquals(c[2], body.get("message"), c[0]);
			}
		}
		// Besides status and message, the not-found body carries a type.
		assertEquals("element_resource_non_existing", expect(404, request("test/throw/missing").get()).get("type"));
		assertEquals("async conflict", expect(409, request("test/async").get()).get("message"));
		// A path with no resource behind it still gets the same error body with a status field.
		assertEquals(404, expect(404, request("no/such/path").get()).get("status"));
	}

	private static Response post(final String tenant, final String client, final String body) throws Exception
	{
		// The header tenant is always t1 and only the path tenant varies, so a path tenant of t2
		// gives the mismatch case.
		return request("test/" + tenant + "/payload").header("hybris-tenant", "t1").header("hybris-client", client)
				.post(Entity.json(body));
	}

	@Test
	void payloadSyntaxAndValidation() throws Exception
	{
		// Both a truncated document and a string where the Integer map expects a number are
		// reported as bad_payload_syntax, not as a validation violation.
		assertEquals("bad_payload_syntax", expect(400, post("t1", "org.app", "{\"a\":")).get("type"));
		assertEquals("bad_payload_syntax", expect(400, post("t1", "org.app", "{\"a\":\"text\"}")).get("type"));
		// This request leaves out the hybris-tenant header, so the message names the missing
		// header tenant.
		final Map<?, ?> missing = expect(400,
				request("test/t1/payload").header("hybris-client", "org.app").post(Entity.json("{}")));
		assertEquals("validation_violation", missing.get("type"));
		assertTrue(missing.get("message").toString().contains("Tenant in header must be not null"));
		// Each of these payloads is valid JSON, so the 400 comes only from the bad path tenant,
		// the tenant mismatch or the malformed client header.
		assertTrue(expect(400, post("t*1", "org.app", "{}")).get("message").toString().contains("Tenant in path"));
		assertTrue(expect(400, post("t2", "org.app", "{}")).get("message").toString().contains("hybris-tenant header"));
		assertTrue(expect(400, post("t1", "Bad Client", "{}")).get("message").toString().contains("Client in header"));
	}

	@Test
	void clientHeaderMustMatchPathClient() throws Exception
	{
		final YaaSAware yaas = new YaaSAware();
		yaas.setHeaderTenant("t1");
		yaas.setHeaderClient("org.app");
		yaas.setPathClient("org.other");
		// Validates the bean directly with the default Bean Validation factory. Only the first
		// violation is read, which is enough because tenant and header client are valid here and
		// only the client match fails.
		final String message = javax.validation.Validation.buildDefaultValidatorFactory().getValidator().validate(yaas)
				.iterator().next().getMessage();
		assertEquals("hybris-client header must match path.", message);
	}

	@Test
	void requestContextAndMdcPerRequest() throws Exception
	{
		final Response response = request("test/t1/payload").header("hybris-tenant", "t1").header("hybris-client", "org.app")
				.header("hybris-request-id", "r-1").post(Entity.json("{\"a\":1}"));
		assertEquals("1 r-1 t1", expect(200, response).get("seen"));
		// The host adds a response-time header to a successful response.
		assertNotNull(response.getHeaderString("hybris-response-time"));
	}

	@Test
	void profileCredentialsAreVerified() throws Exception
	{
		assertEquals(200, request("test/profile").header("hybris-profile-credentials", "other:pass").get().getStatus());
		assertEquals("insufficient_permissions",
				expect(403, request("test/profile").header("hybris-profile-credentials", "admin:wrong").get()).get("type"));
		// Without a credentials header the request fails validation with 400, not 403.
		assertEquals(400, request("test/profile").get().getStatus());
	}

	@Test
	void slowRequestIsLogged() throws Exception
	{
		assertEquals(200, request("test/slow").get().getStatus());
		// The log line may appear after the response arrives, so the test polls the example's log
		// instead of checking it once.
		RunningExample.waitFor(() -> RunningExample.log().contains("#### Long running request"));
	}
}
