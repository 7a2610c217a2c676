/*
 * Exercises the yprofile libraries both without the host and against the running example. Schema
 * URIs are parsed, built, split into node schemas and round-tripped through Jackson once the
 * deserializer has been given the factory. Consent references choose an encryption type from their
 * reference string. A message published to the hub is read back, joined with its stored source
 * document, and subscription events are filtered before a tenant listener is called.
 */
package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvitro.cdm.commons.enricher.service.context.ContextRepository;
import com.calvitro.cdm.commons.events.model.Message;
import com.calvitro.cdm.commons.pubsub.PubSubClient;
import com.calvitro.yprofile.model.ConsentReference;
import com.calvitro.yprofile.model.EncryptionType;
import com.calvitro.yprofile.pubsub.PubSubService;
import com.calvitro.yprofile.pubsub.subscription.SubscriptionCreatedEventsProcessor;
import com.calvitro.yprofile.pubsub.subscription.SubscriptionEvent;
import com.calvitro.yprofile.schema.SchemaUri;
import com.calvitro.yprofile.schema.SchemaUriFactory;
import com.calvitro.yprofile.schema.mappers.SchemaUriDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;

import org.junit.jupiter.api.Test;

import rx.Observable;

/**
 * The yprofile libraries: schema URIs, consent references, PubSub reading and subscription events.
 */
class YProfileTest
{
	/**
	 * Plain mapper; enum and SchemaUri handling come from the annotations and deserializers of the
	 * types themselves.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	@Test
	void schemaUrisAreParsedAndBuilt() throws Exception
	{
		// Parsed URIs are reduced to a plain schema relative to this base.
		final SchemaUriFactory factory = new SchemaUriFactory("https://schemas.example.com/metamodel/b1");
		assertEquals("nodes/profile/person", factory.parseNode("/profile/person").getPlainSchema());
		// A URI written with a single slash after the scheme and ending in a slash still gives the
		// same plain schema as the node parse above.
		assertEquals("nodes/profile/person", factory.parse("https:/schemas.example.com/metamodel/b1/nodes/profile/person/").getPlainSchema());
		final SchemaUri relation = factory.parseRelation("profile/person", "nodes/shop/order", "https://x/relations/a/b/commerce/placed");
		// The plain schema joins the from node, the to node without its "nodes/" prefix and the
		// last two segments of the relation URI: profile/person, shop/order and commerce/placed.
		assertEquals("relations/profile/person/shop/order/commerce/placed", relation.getPlainSchema());
		assertEquals("nodes/profile/person", factory.getFromNodeSchema(relation).getPlainSchema());
		assertEquals("nodes/shop/order", factory.getToNodeSchema(relation).getPlainSchema());
		// Each id follows its part of the schema: p1 follows the from node, o1 the to node (the
		// "o/" of "o/o1" does not appear), and r1 comes last.
		assertEquals("relations/profile/person/p1/shop/order/o1/commerce/placed/r1",
				factory.createId(relation.getPlainSchema(), "p1", "o/o1", "r1").getPlainSchema());
		// For these inputs the parse returns null rather than throwing.
		assertNull(factory.parseRelation("profile/person", "shop/order", "placed"));

		// The deserializer keeps the factory in static state, so it must be set before the
		// readValue below, and it remains set for later tests in the same JVM.
		SchemaUriDeserializer.setSchemaUriFactory(factory);
		final String json = JSON.writeValueAsString(relation);
		// Serialization writes the factory base followed by the plain schema, and reading that
		// string back gives an equal SchemaUri.
		assertEquals("\"https://schemas.example.com/metamodel/b1/relations/profile/person/shop/order/commerce/placed\"", json);
		assertEquals(relation, JSON.readValue(json, SchemaUri.class));
	}

	@Test
	void consentReferencesAndEncryptionTypes() throws Exception
	{
		assertEquals(EncryptionType.Y_PROFILE, new ConsentReference("t1", "yprofile").getEncryptionType());
		// "yprofile" and "TENANT" select their own types, with the case of the reference ignored
		// in both. The JSON check below shows that any other reference, such as c-42, serializes
		// with encryptionType "user".
		assertEquals(EncryptionType.TENANT, new ConsentReference("t1", "TENANT").getEncryptionType());
		final Map<?, ?> json = JSON.readValue(JSON.writeValueAsString(new ConsentReference("t1", "c-42")), Map.class);
		assertEquals("t1", json.get("tenant"));
		assertEquals("c-42", json.get("consentReference"));
		assertEquals("user", json.get("encryptionType"));
		assertEquals(EncryptionType.Y_PROFILE, JSON.readValue(JSON.writeValueAsString(EncryptionType.Y_PROFILE), EncryptionType.class));
		// An unknown name deserializes to null instead of raising an error.
		assertNull(JSON.readValue("\"unknown\"", EncryptionType.class));
	}

	@Test
	void pubSubServiceReadsMessageWithItsSourceData() throws Exception
	{
		// The published event carries only this location and a consent id; the age has to come
		// from the stored document.
		final String location = EventsTest.storeDocument("/t3/data/profile-1", "{\"age\":42}");
		ClientBuilder.newClient().target(RunningExample.standIns.hub.getUrl() + "/topics/example.producer/profiles/publish").request()
				.post(Entity.json("{\"tenant\":\"t3\",\"payload\":{\"context\":{\"location\":\"" + location + "\",\"consentRefId\":\"c3\"}}}"));
		// readMessage runs inside a Hystrix request context, which is opened here and shut down in
		// finally so that none stays on the test thread.
		final HystrixRequestContext context = HystrixRequestContext.initializeContext();
		try
		{
			// The returned map merges the document's fields with the event's tenant and its
			// consent id, the latter under consent-reference.
			final Map<String, Object> data = new PubSubService(RunningExample.bean("pubSubClient", PubSubClient.class),
					RunningExample.bean("contextRepository", ContextRepository.class), "profiles", "example.producer").readMessage();
			assertEquals(42, data.get("age"));
			assertEquals("t3", data.get("tenant"));
			assertEquals("c3", data.get("consent-reference"));
		}
		finally
		{
			context.shutdown();
		}
	}

	@Test
	void subscriptionEventsReachTheListenerWhenTheyConcernIt() throws Exception
	{
		final List<String> notified = new CopyOnWriteArrayList<>();
		final SubscriptionCreatedEventsProcessor processor = new SubscriptionCreatedEventsProcessor();
		// The listener records each tenant it is called for, so the final assertion shows which of
		// the four events got through the filters.
		processor.setTenantSubscriptionListener((SubscriptionEvent event) -> {
			notified.add(event.getTenant());
			return Observable.empty();
		});
		processor.setRequiredServicesIds(Collections.singletonList("example-enricher"));
		processor.setIgnoreOwnerSubscription(true);
		// the last: an event without a package
		for (final String[] c : new String[][] { { "t9", "example-enricher" }, { "owner", "example-enricher" }, { "t8", "other" }, { "t7", null } })
		{
			// Every event is sent with tenant "owner". The second case therefore has the
			// subscriber equal to the owner and is ignored; t8 includes only another service and
			// t7 has no package, so only t9 is passed on.
			final String event = "{\"tenant\":\"owner\",\"payload\":{\"context\":{\"id\":\"s-" + c[0] + "\",\"subscriber\":{\"id\":\"" + c[0]
					+ "\"}" + (c[1] == null ? "" : ",\"package\":{\"includedServices\":[{\"name\":\"" + c[1] + "\"}]}") + "}}}";
			final Message message = new Message(0, null, Optional.of(JSON.readValue(event, Map.class)));
			// Whatever the filter decides, process emits the incoming message itself.
			assertEquals(message, processor.process(message).toBlocking().single());
		}
		assertEquals(Collections.singletonList("t9"), notified);
	}
}
