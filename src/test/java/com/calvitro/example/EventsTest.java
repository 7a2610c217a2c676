package com.calvitro.example;

import static com.calvitro.example.RunningExample.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.cdm.commons.dto.SchemaUri;
import com.calvitro.cdm.commons.dto.SchemaUriFactory;
import com.calvitro.cdm.commons.dto.mappers.SchemaUriDeserializer;
import com.calvitro.cdm.commons.enricher.service.context.DefaultContextRepository;
import com.calvitro.cdm.commons.enricher.service.registration.EnricherRegistrationManager;
import com.calvitro.cdm.commons.enricher.service.registration.RegistrationService;
import com.calvitro.cdm.commons.enricher.service.registration.RegistrationServiceException;
import com.calvitro.cdm.commons.events.metrics.DefaultEventMetricsProvider;
import com.calvitro.cdm.commons.events.model.InternalEvent;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.events.model.PayloadCreator;
import com.calvitro.cdm.commons.events.producers.PubSubPollEventsProducer;
import com.calvitro.cdm.commons.events.queue.InternalEventsQueue;
import com.calvitro.cdm.commons.helper.SchemaValidator;
import com.calvitro.cdm.commons.hystrix.HystrixContextHelper;
import com.calvitro.cdm.commons.pubsub.PubSubClient;
import com.calvitro.cdm.commons.pubsub.PubSubHubRestError;
import com.calvitro.cdm.commons.restclient.RestClient;
import com.calvitro.cdm.commons.restclient.exceptions.BackingServiceUnavailableException;
import com.calvitro.cdm.commons.web.models.TracingAware;
import com.calvitro.stubs.StandInServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

import rx.schedulers.Schedulers;

/**
 * The example as an enricher service: intake, queue, processing, PubSub polling, registration.
 */
class EventsTest
{
	private static String token()
	{
		return (String) ClientBuilder.newClient().target(RunningExample.standIns.tokens.getTokenUrl()).request()
				.post(Entity.form(new Form().param("grant_type", "client_credentials").param("client_id", "example-client")
						.param("client_secret", "example-secret")), Map.class).get("access_token");
	}

	static String storeDocument(final String path, final String json) throws Exception
	{
		RunningExample.service();
		final String location = RunningExample.standIns.context.getUrl() + path;
		assertEquals(201, ClientBuilder.newClient().target(location).request().header("Authorization", "Bearer " + token())
				.put(Entity.json(json)).getStatus());
		return location;
	}

	/**
	 * Minimal event JSON: the tenant plus a payload whose context holds the document location and
	 * a consent reference.
	 */
	private static String event(final String tenant, final String location)
	{
		return "{\"tenant\":\"" + tenant + "\",\"payload\":{\"context\":{\"location\":\"" + location
				+ "\",\"consentRefId\":\"c1\"}}}";
	}

	/**
	 * Posts to the tenant's events path with tenant and client headers; a null client is the case
	 * the service refuses with 400.
	 */
	private static Response push(final String tenant, final String client, final String body) throws Exception
	{
		return RunningExample.service().path(tenant + "/events").request().header("hybris-tenant", tenant)
				.header("hybris-client", client).post(Entity.json(body));
	}

	@Test
	void pushedEventIsProcessedWithItsSourceData() throws Exception
	{
		final String location = storeDocument("/t1/data/doc-1", "{\"name\":\"pushed-document\"}");
		// 202 only accepts the event; processing follows later, hence waitFor on the log line
		// showing the document's fields.
		assertEquals(202, push("t1", "example.producer", event("t1", location)).getStatus());
		waitFor(() -> RunningExample.log().contains("Enriching for tenant t1 the source data {name=pushed-document}"));
		// Without a client header the same event is refused with 400.
		assertEquals(400, push("t1", null, event("t1", location)).getStatus());
		final Map<?, ?> metrics = (Map<?, ?>) RunningExample.service().path("metrics").request().get(Map.class).get("metrics");
		// At least 1, since other tests push to the same running service and its counters are
		// shared.
		assertTrue(((Number) metrics.get("receivedCount")).intValue() >= 1);
		assertTrue(((Number) metrics.get("processedSuccessfullyCount")).intValue() >= 1);
	}

	@Test
	void fullQueueAnswers429() throws Exception
	{
		// Holds back the slow source's answers until the full queue has been checked; await gives
		// up after 10 seconds so the handler cannot block without end.
		final CountDownLatch release = new CountDownLatch(1);
		try (StandInServer slow = new StandInServer(0)
		{
			@Override
			protected void handle(final HttpExchange exchange) throws java.io.IOException
			{
				try
				{
					release.await(10, TimeUnit.SECONDS);
				}
				catch (final InterruptedException e)
				{
					// Restores the interrupt flag and answers anyway.
					Thread.currentThread().interrupt();
				}
				respond(exchange, 200, "{}");
			}
		})
		{
			// both processing threads wait for the slow source, then the queue is filled
			assertEquals(202, push("t1", "example.producer", event("t1", slow.getUrl() + "/t1/data/a")).getStatus());
			assertEquals(202, push("t1", "example.producer", event("t1", slow.getUrl() + "/t1/data/b")).getStatus());
			// Gives the processing threads time to take both events off the queue before it is
			// filled.
			Thread.sleep(500);
			final InternalEventsQueue queue = RunningExample.bean("internalEventsQueue", InternalEventsQueue.class);
			// offer returns false once the queue is full, so the loop stops at capacity with empty
			// events.
			while (queue.offer(InternalEvent.builder(Message.empty(0, null)).build()))
			{
				// fill
			}
			final Response full = push("t1", "example.producer", event("t1", slow.getUrl() + "/t1/data/c"));
			// The third push finds no room and gets 429 with type too_many_requests.
			assertEquals(429, full.getStatus());
			assertEquals("too_many_requests", full.readEntity(Map.class).get("type"));
			// Releasing the source lets processing drain the queue, so later tests start with it
			// empty.
			release.countDown();
			waitFor(() -> queue.getSize() == 0);
		}
	}

	@Test
	void eventFromHubIsReadProcessedAndCommitted() throws Exception
	{
		final String location = storeDocument("/t2/data/doc-2", "{\"name\":\"hub-document\"}");
		final String hub = RunningExample.standIns.hub.getUrl() + "/topics/example.producer/documents";
		assertEquals(201, ClientBuilder.newClient().target(hub + "/publish").request().post(Entity.json(event("t2", location)))
				.getStatus());
		waitFor(() -> RunningExample.log().contains("Enriching for tenant t2 the source data {name=hub-document}"));
		// A commit count of 1 shows the hub event was committed once processing was done.
		waitFor(() -> RunningExample.standIns.hub.committed("example.producer", "documents") == 1);
	}

	@Test
	void failedHubEventStaysUncommittedAndStoppedProducerReadsNoMore() throws Exception
	{
		RunningExample.service();
		// A separate producer on topic failing, polling every 100 ms with auto-commit off and no
		// required free queue capacity; init starts its polling.
		final PubSubPollEventsProducer producer = new PubSubPollEventsProducer();
		producer.setScheduler(Schedulers.io());
		producer.setPollingIntervalMS(100);
		producer.setEventListeningEnabled(true);
		producer.setEventsQueue(RunningExample.bean("internalEventsQueue", InternalEventsQueue.class));
		producer.setPubSubClient(RunningExample.bean("pubSubClient", PubSubClient.class));
		producer.setPubSubTopic("failing");
		producer.setPubSubTopicOwner("example.producer");
		producer.setAutoCommit(false);
		producer.setMinRemainingCapacityOfQueue(0);
		producer.setHystrixContextHelper(RunningExample.bean("hystrixContextHelper", HystrixContextHelper.class));
		producer.init();
		final String hub = RunningExample.standIns.hub.getUrl() + "/topics/example.producer/failing/publish";
		final String missing = RunningExample.standIns.context.getUrl() + "/t1/data/missing-document";
		ClientBuilder.newClient().target(hub).request().post(Entity.json(event("t1", missing)));
		waitFor(() -> RunningExample.log().contains("Error reading data from " + missing));
		// after() stops this producer before the next event is published.
		producer.after();
		ClientBuilder.newClient().target(hub).request()
				.post(Entity.json(event("t1", storeDocument("/t1/data/doc-3", "{\"name\":\"late-document\"}"))));
		// After a second nothing is committed on failing: the failed event stayed uncommitted and
		// the late event was never read.
		Thread.sleep(1000);
		assertEquals(0, RunningExample.standIns.hub.committed("example.producer", "failing"));
		assertFalse(RunningExample.log().contains("late-document"));
	}

	@Test
	void eventWithoutLocationHasNoSourceData()
	{
		final DefaultContextRepository repository = new DefaultContextRepository();
		repository.setContextRepositoryClient(RunningExample.bean("internalRestClient", RestClient.class));
		repository.setHybrisClient("example.enricher");
		repository.setContextUrl(RunningExample.standIns.context.getUrl());
		// A null location yields null source data.
		assertNull(repository.getSourceData("t1", null).toBlocking().single());
	}

	@Test
	void registrationAtStartAndRefusedRegistration() throws Exception
	{
		RunningExample.service();
		assertEquals(200, ClientBuilder.newClient().target(RunningExample.standIns.enricherAuthorization.getUrl())
				.path("enrichers/example-enricher/v1").request().get().getStatus());

		final RegistrationService refused = new RegistrationService();
		refused.setRestClient(RunningExample.bean("internalRestClient", RestClient.class));
		refused.setHystrixContextHelper(RunningExample.bean("hystrixContextHelper", HystrixContextHelper.class));
		refused.setHybrisClient("example.enricher");
		refused.setHybrisTenant("example");
		refused.setEnricherAuthorizationUrl(RunningExample.standIns.hub.getUrl());
		refused.setEnricherId("example-enricher");
		refused.setEnricherVersion("v1");
		refused.setRegistrationFile("enricher-registration.json");
		final EnricherRegistrationManager manager = new EnricherRegistrationManager();
		manager.setRegistrationService(refused);
		manager.setEnabled(true);
		assertThrows(RegistrationServiceException.class, manager::register);
	}

	@Test
	void hubReadErrorReachesTheCallerOnly() throws Exception
	{
		// Log length before the test, so only output written during it is checked at the end.
		final int logged = RunningExample.log().length();
		try (StandInServer broken = new StandInServer(0)
		{
			@Override
			protected void handle(final HttpExchange exchange) throws java.io.IOException
			{
				// 403 for paths containing locked, 500 for all others.
				respond(exchange, exchange.getRequestURI().getPath().contains("locked") ? 403 : 500, "{}");
			}
		})
		{
			final HystrixContextHelper contexts = RunningExample.bean("hystrixContextHelper", HystrixContextHelper.class);
			final PubSubClient client = new PubSubClient(broken.getUrl());
			client.setRestClient(RunningExample.bean("internalRestClient", RestClient.class));
			client.setEventsMetricsProvider(new DefaultEventMetricsProvider());
			client.setMetamodelRelativeSchemaPattern("");
			// The fetches below run inside this context, which is destroyed in finally.
			final com.netflix.hystrix.strategy.concurrency.HystrixRequestContext context = contexts.initializeContext();
			try
			{
				// A 403 surfaces as PubSubHubRestError itself; a 500 as a RuntimeException whose
				// cause is BackingServiceUnavailableException.
				assertInstanceOf(PubSubHubRestError.class, assertThrows(RuntimeException.class,
						() -> client.fetchMessage("locked", "owner", false, 1).toBlocking().first()));
				assertInstanceOf(BackingServiceUnavailableException.class, assertThrows(RuntimeException.class,
						() -> client.fetchMessage("documents", "owner", false, 1).toBlocking().first()).getCause());
			}
			finally
			{
				contexts.destroyContext(context);
			}
			// Short pause so an unhandled error on another thread would have reached the log.
			Thread.sleep(200);
			// The errors reach only the blocking caller, not the log as an unhandled Rx error.
			assertFalse(RunningExample.log().substring(logged).contains("OnErrorNotImplementedException"));
		}
	}

	@Test
	void payloadRoundTrip()
	{
		final Map<String, Object> source = Collections.singletonMap("location", "http://localhost/t1/data/x");
		// create emits the encoded event map; decodePayload on a copy restores the payload with
		// schema, trace id and message, whose location is read back.
		final Map<String, Object> event = new PayloadCreator().create("nodes/a/b", "update", new TracingAware("trace-1", null), source)
				.toBlocking().single();
		final Map decoded = PayloadCreator.decodePayload(new HashMap<>(event));
		final Map payload = (Map) decoded.get(PayloadCreator.PSH_PAYLOAD);
		assertEquals("nodes/a/b", payload.get(PayloadCreator.SCHEMA));
		assertEquals("trace-1", payload.get(PayloadCreator.CONTEXT_TRACE_ID));
		assertEquals("http://localhost/t1/data/x", PayloadCreator.getLocation((Map) payload.get(PayloadCreator.MESSAGE)));
	}

	@Test
	void schemaValidationBySegmentCount()
	{
		// Node schemas have three segments and node property schemas four; relationship schemas
		// have seven and must start with relations, relationship property schemas eight.
		assertTrue(SchemaValidator.isValidNodeSchema("nodes/profile/person"));
		assertFalse(SchemaValidator.isValidNodeSchema("nodes/profile/person/name"));
		assertTrue(SchemaValidator.isValidNodePropertySchema("nodes/profile/person/name"));
		assertTrue(SchemaValidator.isValidRelationshipSchema("relations/a/b/c/d/e/f"));
		assertFalse(SchemaValidator.isValidRelationshipSchema("nodes/a/b/c/d/e/f"));
		assertTrue(SchemaValidator.isValidRelationshipPropertySchema("relations/a/b/c/d/e/f/g"));
	}

	@Test
	void schemaUriJsonRoundTrip() throws Exception
	{
		final SchemaUriFactory factory = new SchemaUriFactory("https://schemas.example.com/metamodel/v1");
		// The deserializer uses a static factory, so it is set before readValue runs.
		SchemaUriDeserializer.setSchemaUriFactory(factory);
		// Parsing strips the base and the trailing slash, leaving nodes/profile/person.
		final SchemaUri uri = factory.parse("https://schemas.example.com/metamodel/v1/nodes/profile/person/");
		assertEquals("nodes/profile/person", uri.getPlainSchema());
		final ObjectMapper mapper = new ObjectMapper();
		// Written as the full URI string without trailing slash, and read back equal to the parsed
		// value.
		final String json = mapper.writeValueAsString(uri);
		assertEquals("\"https://schemas.example.com/metamodel/v1/nodes/profile/person\"", json);
		assertEquals(uri, mapper.readValue(json, SchemaUri.class));
	}
}
