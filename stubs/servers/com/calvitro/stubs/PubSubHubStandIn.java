/*
 * Stand-in for the PubSub hub: topics kept in memory. POST /topics/{owner}/{topic}/publish adds an
 * event; .../read ({"numEvents","ttlMs","autoCommit"}) leases the next uncommitted events under a
 * token and answers {"token","events"} (204 when there are none); .../commit ({"token"}) removes
 * the leased events; GET /topics/{owner}/{topic} shows the pending events and the committed count.
 * A lease that is not committed within ttlMs makes its events readable again.
 */
package com.calvitro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PubSubHubStandIn extends StandInServer
{
	private final Map<String, Topic> topics = new ConcurrentHashMap<>();

	public PubSubHubStandIn(final int port) throws IOException
	{
		super(port);
	}

	private static final class Pending
	{
		private final Object event;
		private String token;
		private long leasedUntil;

		private Pending(final Object event)
		{
			this.event = event;
		}
	}

	private static final class Topic
	{
		private final List<Pending> pending = new ArrayList<>();
		private int committed;
	}

	/** The number of events committed on a topic. */
	public synchronized int committed(final String owner, final String topic)
	{
		final Topic t = topics.get(owner + "/" + topic);
		return t == null ? 0 : t.committed;
	}

	@Override
	protected synchronized void handle(final HttpExchange exchange) throws IOException
	{
		final String[] path = exchange.getRequestURI().getPath().split("/");
		if (path.length < 4 || !"topics".equals(path[1]))
		{
			respond(exchange, 404, null);
			return;
		}
		final String name = path[2] + "/" + path[3];
		final Topic topic = topics.computeIfAbsent(name, n -> new Topic());
		final String action = path.length > 4 ? path[4] : "";
		final Map<?, ?> body = "POST".equals(exchange.getRequestMethod()) ? JSON.readValue(body(exchange), Map.class) : null;
		if ("publish".equals(action))
		{
			topic.pending.add(new Pending(body));
			log.info("PubSub hub stand-in: event published on {}", name);
			respond(exchange, 201, null);
		}
		else if ("read".equals(action))
		{
			read(exchange, name, topic, body);
		}
		else if ("commit".equals(action))
		{
			final Object token = body.get("token");
			final int before = topic.pending.size();
			topic.pending.removeIf(p -> token != null && token.equals(p.token));
			topic.committed += before - topic.pending.size();
			log.info("PubSub hub stand-in: {} event(s) committed on {}", before - topic.pending.size(), name);
			respond(exchange, 200, null);
		}
		else
		{
			final Map<String, Object> state = new LinkedHashMap<>();
			state.put("pending", topic.pending.stream().map(p -> p.event).collect(Collectors.toList()));
			state.put("committed", topic.committed);
			respondJson(exchange, 200, state);
		}
	}

	private void read(final HttpExchange exchange, final String name, final Topic topic, final Map<?, ?> request) throws IOException
	{
		final long now = System.currentTimeMillis();
		final int numEvents = ((Number) request.get("numEvents")).intValue();
		final String token = UUID.randomUUID().toString();
		final List<Object> events = new ArrayList<>();
		for (final Pending p : topic.pending)
		{
			if (events.size() < numEvents && p.leasedUntil < now)
			{
				p.token = token;
				p.leasedUntil = now + ((Number) request.get("ttlMs")).longValue();
				events.add(p.event);
			}
		}
		if (events.isEmpty())
		{
			respond(exchange, 204, null);
			return;
		}
		if (Boolean.TRUE.equals(request.get("autoCommit")))
		{
			topic.pending.removeIf(p -> token.equals(p.token));
			topic.committed += events.size();
		}
		log.info("PubSub hub stand-in: {} event(s) read from {}", events.size(), name);
		final Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("token", token);
		answer.put("events", events);
		respondJson(exchange, 200, answer);
	}
}
