package com.calvitro.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvitro.yprofile.graph.GraphService;
import com.calvitro.yprofile.graph.Node;
import com.calvitro.yprofile.graph.Relation;
import com.calvitro.yprofile.securegraph.GraphServiceJSWrapper;
import com.calvitro.yprofile.securegraph.SecureGraphService;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestContext;

import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The secure graph client as the example wires it, against the graph stand-in.
 */
class GraphTest
{
	@Test
	void nodesRelationsPropertiesAndNeighbours() throws Exception
	{
		RunningExample.service();
		final HystrixRequestContext context = HystrixRequestContext.initializeContext();
		try
		{
			final GraphService graph = new GraphServiceJSWrapper(RunningExample.bean("secureGraphService", SecureGraphService.class),
					"g1", "c1");
			final Node alice = graph.createNode("profile/person", "alice", Collections.singletonMap("name", "Alice"));
			final Node bob = graph.createNode("profile/person", "bob", Collections.singletonMap("name", "Bob"));
			// An unknown id reads as null, not as an error.
			assertNull(graph.getNode("profile/person", "nobody"));

			final Node read = graph.getNode("profile/person", "alice");
			assertEquals("Alice", read.getProperty("name"));
			assertEquals("Alice", alice.setProperty("name", "Alice B."));
			assertEquals("Alice B.", graph.getNode("profile/person", "alice").getProperty("name"));

			// Relations are made from a node with a short schema; the full schema joins both node
			// schemas and it: relations/profile/person/profile/person/social/knows.
			final Relation created = alice.createRelation(bob, "social/knows", "k1", Collections.singletonMap("since", "2020"));
			assertEquals("bob", created.toNode().getId());
			final Relation relation = graph.getRelation("relations/profile/person/profile/person/social/knows", "alice", "bob", "k1");
			assertEquals("relations/profile/person/profile/person/social/knows", relation.getSchema());
			assertEquals("2020", created.setProperty("since", "2019"));
			assertEquals("2019", graph.getRelation(relation.getSchema(), "alice", "bob", "k1").getProperty("since"));
			assertEquals("Bob", relation.toNode().getProperty("name"));

			// The node read before the relation existed still lists it, so relations are fetched
			// when asked for.
			final Collection<Relation> neighbours = read.relations("social/knows");
			assertEquals(1, neighbours.size());
			final Relation neighbour = neighbours.iterator().next();
			assertEquals("alice", neighbour.fromNode().getId());
			assertEquals("Bob", neighbour.toNode().getProperty("name"));
			// An unknown relation kind gives an empty collection.
			assertTrue(graph.getNeighbours("profile/person", "alice", "other/kind").isEmpty());

			// delete returns true and the deleted item then reads as null; deleting bob leaves
			// alice in place.
			assertTrue(relation.delete());
			assertNull(graph.getRelation(relation.getSchema(), "alice", "bob", "k1"));
			assertTrue(bob.delete());
			assertNull(graph.getNode("profile/person", "bob"));
			assertNotNull(graph.getNode("profile/person", "alice"));
		}
		finally
		{
			context.shutdown();
		}
	}
}
