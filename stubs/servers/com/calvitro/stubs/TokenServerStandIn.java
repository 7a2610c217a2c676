/*
 * Stand-in for the OAuth 2.0 token service (a sign-in service): issues a random bearer token for a
 * client-credentials request of a known client, answers 401 otherwise, and tells the other
 * stand-ins whether a token it issued is valid.
 */
package com.calvitro.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TokenServerStandIn extends StandInServer
{
	private static final int LIFETIME_SECONDS = 3600;

	private final String clientId;
	private final String clientSecret;
	private final Set<String> issued = ConcurrentHashMap.newKeySet();

	public TokenServerStandIn(final int port, final String clientId, final String clientSecret) throws IOException
	{
		super(port);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	/** The token endpoint's URL. */
	public String getTokenUrl()
	{
		return getUrl() + "/token";
	}

	@Override
	protected void handle(final HttpExchange exchange) throws IOException
	{
		final Map<String, String> form = new HashMap<>();
		for (final String pair : body(exchange).split("&"))
		{
			final String[] parts = pair.split("=", 2);
			if (parts.length == 2)
			{
				form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
			}
		}
		if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
				|| !clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret")))
		{
			log.info("Token stand-in refused a token request of client {}", form.get("client_id"));
			respond(exchange, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		final String token = UUID.randomUUID().toString();
		issued.add(token);
		final Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("access_token", token);
		answer.put("token_type", "Bearer");
		answer.put("expires_in", LIFETIME_SECONDS);
		answer.put("scope", form.getOrDefault("scope", ""));
		log.info("Token stand-in issued a token for tenant {} and scopes '{}'", form.get("tenant"), answer.get("scope"));
		respondJson(exchange, 200, answer);
	}

	/** Whether an "Authorization: Bearer …" header value carries a token issued here and not revoked. */
	public boolean isValid(final String authorizationHeader)
	{
		return authorizationHeader != null && authorizationHeader.startsWith("Bearer ")
				&& issued.contains(authorizationHeader.substring("Bearer ".length()));
	}

	/** Revokes a token, as when it expires early. */
	public void revoke(final String token)
	{
		issued.remove(token);
	}
}
