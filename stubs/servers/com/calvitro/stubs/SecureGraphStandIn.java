/*
 * Stand-in for the secure graph service: nodes and relations kept in memory per tenant.
 *   GET|PUT|DELETE /{tenant}/nodes/{s1}/{s2}/{id}, PUT .../{id}/{property} (raw value)
 *   GET|PUT|DELETE /{tenant}/relations/{f1}/{f2}/{fid}/{t1}/{t2}/{tid}/{r1}/{r2}/{id}, PUT .../{id}/{property}
 *   GET /{tenant}/neighbours/{s1}/{s2}/{id}[?include={r1}/{r2}]: the node, then each neighbour with
 *   its "properties" and the "relations" joining it to the node.
 * A request without hybris-client, hybris-tenant, consent-reference and hybris-scopes is refused.
 */
package com.calvitro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SecureGraphStandIn extends StandInServer
{
	private static final List<String> REQUIRED_HEADERS = Arrays.asList("hybris-client", "hybris-tenant", "consent-reference", "hybris-scopes");

	/** Path without its leading slash (tenant/nodes/... or tenant/relations/...) to the stored entity. */
	private final Map<String, Map<String, Object>> entities = new LinkedHashMap<>();

	public SecureGraphStandIn(final int port) throws IOException
	{
		super(port);
	}

	@Override
	protected synchronized void handle(final HttpExchange exchange) throws IOException
	{
		if (!REQUIRED_HEADERS.stream().allMatch(h -> exchange.getRequestHeaders().getFirst(h) != null))
		{
			respond(exchange, 400, "{\"message\":\"missing header, required: " + REQUIRED_HEADERS + "\"}");
			return;
		}
		final String[] p = exchange.getRequestURI().getPath().substring(1).split("/");
		final String method = exchange.getRequestMethod();
		final int keyLength = p.length > 1 && "nodes".equals(p[1]) ? 5 : p.length > 1 && "relations".equals(p[1]) ? 11 : -1;
		if (p.length > 1 && "neighbours".equals(p[1]) && p.length == 5 && "GET".equals(method))
		{
			neighbours(exchange, p);
		}
		else if (keyLength < 0 || p.length < keyLength || p.length > keyLength + 1)
		{
			respond(exchange, 404, null);
		}
		else if (p.length == keyLength + 1)
		{
			setProperty(exchange, String.join("/", Arrays.copyOf(p, keyLength)), p[keyLength]);
		}
		else
		{
			entity(exchange, p, method);
		}
	}

	private void entity(final HttpExchange exchange, final String[] p, final String method) throws IOException
	{
		final String key = String.join("/", p);
		if ("GET".equals(method))
		{
			final Map<String, Object> entity = entities.get(key);
			respond(exchange, entity == null ? 404 : 200, entity == null ? null : JSON.writeValueAsString(entity));
		}
		else if ("DELETE".equals(method))
		{
			respond(exchange, entities.remove(key) == null ? 404 : 204, null);
		}
		else
		{
			final Map<String, Object> entity = new LinkedHashMap<>(JSON.readValue(body(exchange), Map.class));
			entity.put("tenant", p[0]);
			if ("nodes".equals(p[1]))
			{
				entity.put("schema", "nodes/" + p[2] + "/" + p[3]);
				entity.put("id", p[4]);
			}
			else
			{
				entity.put("schema", "relations/" + p[2] + "/" + p[3] + "/" + p[5] + "/" + p[6] + "/" + p[8] + "/" + p[9]);
				entity.put("fid", p[4]);
				entity.put("tid", p[7]);
				entity.put("id", p[10]);
			}
			log.info("Secure graph stand-in stored {}: {}", key, entity);
			respond(exchange, entities.put(key, entity) == null ? 201 : 200, null);
		}
	}

	private void setProperty(final HttpExchange exchange, final String key, final String property) throws IOException
	{
		final Map<String, Object> entity = entities.get(key);
		if (entity == null || !"PUT".equals(exchange.getRequestMethod()))
		{
			respond(exchange, 404, null);
			return;
		}
		entity.put(property, body(exchange));
		respond(exchange, 204, null);
	}

	private void neighbours(final HttpExchange exchange, final String[] p) throws IOException
	{
		final String nodeKey = p[0] + "/nodes/" + p[2] + "/" + p[3] + "/" + p[4];
		final Map<String, Object> node = entities.get(nodeKey);
		if (node == null)
		{
			respond(exchange, 404, null);
			return;
		}
		final String query = exchange.getRequestURI().getQuery();
		final String include = query != null && query.startsWith("include=") ? query.substring("include=".length()) : null;
		final List<Map<String, Object>> answer = new ArrayList<>();
		answer.add(withProperties(node));
		final Map<String, Map<String, Object>> neighbours = new LinkedHashMap<>();
		entities.forEach((key, relation) -> {
			final String[] r = key.split("/");
			if ("relations".equals(r[1]) && (include == null || (r[8] + "/" + r[9]).equals(include)))
			{
				final String from = p[0] + "/nodes/" + r[2] + "/" + r[3] + "/" + r[4];
				final String to = p[0] + "/nodes/" + r[5] + "/" + r[6] + "/" + r[7];
				final String other = from.equals(nodeKey) ? to : to.equals(nodeKey) ? from : null;
				if (other != null && entities.containsKey(other))
				{
					final Map<String, Object> neighbour = neighbours.computeIfAbsent(other, o -> withProperties(entities.get(o)));
					((List<Object>) neighbour.computeIfAbsent("relations", n -> new ArrayList<>())).add(withProperties(relation));
				}
			}
		});
		answer.addAll(neighbours.values());
		respondJson(exchange, 200, answer);
	}

	/** The identifying fields at the top, all others under "properties". */
	private static Map<String, Object> withProperties(final Map<String, Object> entity)
	{
		final Map<String, Object> result = new LinkedHashMap<>();
		final Map<String, Object> properties = new LinkedHashMap<>();
		entity.forEach((name, value) -> (Arrays.asList("schema", "tenant", "id", "fid", "tid").contains(name) ? result : properties)
				.put(name, value));
		result.put("properties", properties);
		return result;
	}
}
