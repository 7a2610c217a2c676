/*
 * Obtains and caches OAuth 2.0 client-credentials tokens per identity. acquireToken looks the
 * identity up in a concurrent map; when the entry is missing or past its renewal time, it posts a
 * form to the token endpoint, checks the granted scopes and stores the result. invalidateToken
 * drops the entry, so the next acquisition posts again. The endpoint URL and client credentials
 * come from setters and must be set before the first acquisition.
 */
package com.calvitro.cdm.commons.oauth.impl;

import com.calvitro.cdm.commons.oauth.AccessToken;
import com.calvitro.cdm.commons.oauth.AccessTokenProvider;
import com.calvitro.cdm.commons.oauth.AuthorizationIdentity;
import com.calvitro.cdm.commons.oauth.exceptions.AccessTokenRequestException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

/**
 * Acquires access tokens with the OAuth 2.0 client-credentials grant from a token endpoint and
 * keeps each identity's token until it expires or is invalidated.
 */
public class DefaultAccessTokenProvider implements AccessTokenProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultAccessTokenProvider.class);

    /** A token is renewed this long before it expires. */
    private static final long EXPIRY_MARGIN_MS = 10_000;

    private final Client client = ClientBuilder.newClient().register(JacksonFeature.class);
    /**
     * Keyed by identity, so identities need value equality; two identities that differ in any
     * field get separate tokens.
     */
    private final Map<AuthorizationIdentity, CachedToken> tokens = new ConcurrentHashMap<>();
    private String tokenUrl;
    private String clientId;
    private String clientSecret;

    @Override
    public Observable<AccessToken> acquireToken(final AuthorizationIdentity identity, final ScopeChecker scopeChecker,
            final MultivaluedMap<String, Object> headers) {
        // fromCallable defers the lookup until subscription, so every subscriber checks the cache
        // anew, and request failures arrive as onError.
        return Observable.fromCallable(() -> {
            CachedToken cached = tokens.get(identity);
            if (cached == null || cached.expiresAt < System.currentTimeMillis()) {
                cached = requestToken(identity);
                // The scope check runs before caching, so a token lacking a requested scope is
                // discarded and the next call asks again.
                scopeChecker.check(identity.getScopes(), cached.grantedScopes);
                tokens.put(identity, cached);
            }
            return cached.token;
        });
    }

    @Override
    public void invalidateToken(final AuthorizationIdentity identity) {
        tokens.remove(identity);
    }

    private CachedToken requestToken(final AuthorizationIdentity identity) {
        final Form form = new Form().param("grant_type", "client_credentials").param("client_id", clientId)
                .param("client_secret", clientSecret);
        if (identity.getScopes() != null) {
            form.param("scope", identity.getScopes());
        }
        if (identity.getTenant() != null) {
            form.param("tenant", identity.getTenant());
        }
        LOG.debug("Requesting access token for {}", identity);
        final Response response;
        try {
            response = client.target(tokenUrl).request(MediaType.APPLICATION_JSON).post(Entity.form(form));
        } catch (final RuntimeException e) {
            throw new AccessTokenRequestException("Token endpoint " + tokenUrl + " cannot be reached", e);
        }
        // Any status other than 200 fails, including other 2xx codes; the cause is null because no
        // exception occurred.
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            throw new AccessTokenRequestException("Token endpoint answered " + response.getStatus() + " for " + identity, null);
        }
        final Map<?, ?> body = response.readEntity(Map.class);
        final Object expiresIn = body.get("expires_in");
        // expires_in is in seconds, e.g. 3600 gives 3,600,000 ms, and with the 10 s margin the
        // token is reused for 3,590 s. When expires_in is absent or not a number the lifetime is
        // 0, so the token is already past its renewal time and every acquisition requests a new
        // one.
        final long lifetimeMs = expiresIn instanceof Number ? ((Number) expiresIn).longValue() * 1000 : 0;
        final Object scope = body.get("scope");
        return new CachedToken(new AccessToken((String) body.get("access_token")),
                System.currentTimeMillis() + lifetimeMs - EXPIRY_MARGIN_MS, scope == null ? null : scope.toString());
    }

    public void setTokenUrl(final String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(final String clientSecret) {
        this.clientSecret = clientSecret;
    }

    private static final class CachedToken {
        private final AccessToken token;
        private final long expiresAt;
        private final String grantedScopes;

        private CachedToken(final AccessToken token, final long expiresAt, final String grantedScopes) {
            this.token = token;
            this.expiresAt = expiresAt;
            this.grantedScopes = grantedScopes;
        }
    }
}
