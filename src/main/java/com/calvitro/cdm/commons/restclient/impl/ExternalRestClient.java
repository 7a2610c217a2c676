/*
 * Sends HTTP requests through one JAX-RS client, each run inside a Hystrix command observable
 * after an OAuth access token has been put into the headers. Every public verb method funnels into
 * the seven-argument internal method. That method builds an authorization identity from the
 * headers, acquires a token, rewrites the headers with it, and then runs the call under the retry
 * strategy inside the command. A 401 response invalidates the token and repeats the whole path
 * with a higher counter until DEFAULT_TOKEN_ACQUIRIES_TRIES is reached, after which the observable
 * emits an AccessTokenRequestException.
 */
package com.calvitro.cdm.commons.restclient.impl;

import com.calvitro.cdm.commons.hystrix.HystrixCommandFactory;
import com.calvitro.cdm.commons.oauth.AccessToken;
import com.calvitro.cdm.commons.oauth.AccessTokenProvider;
import com.calvitro.cdm.commons.oauth.AuthorizationIdentity;
import com.calvitro.cdm.commons.oauth.AuthorizedHeaderRewriter;
import com.calvitro.cdm.commons.oauth.exceptions.AccessTokenRequestException;
import com.calvitro.cdm.commons.oauth.impl.DefaultAuthorizationIdentity;
import com.calvitro.cdm.commons.oauth.impl.ScopeChecker;
import com.calvitro.cdm.commons.restclient.AuthClientType;
import com.calvitro.cdm.commons.restclient.RestClient;
import com.calvitro.cdm.commons.restclient.retryStrategies.RetryStrategy;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.SyncInvoker;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * A {@link RestClient} implementation authorizing its requests with OAuth 2.0 access tokens.
 */
public class ExternalRestClient extends RestClient {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalRestClient.class);
    /**
     * Limit on token re-acquisitions after 401 responses. With the counter starting at 0, a
     * request that keeps getting 401 is sent at retry 0, 1, 2 and 3, so four times, not counting
     * the retry strategy's own attempts; the error is returned at retry 3.
     */
    public static final int DEFAULT_TOKEN_ACQUIRIES_TRIES = 3;

    private final String scopes;
    private final AccessTokenProvider accessTokenProvider;
    private final AuthorizedHeaderRewriter authorizedHeaderRewriter;
    protected final Client client;
    protected final AuthClientType clientType;
    /**
     * Built from checkScopesDuringAuth and handed to the token provider on every acquisition.
     */
    private final ScopeChecker scopesChecker;

    public ExternalRestClient(int connectTimeoutMs, int readTimeoutMs,
                       HystrixCommandFactory commandFactory,
                       String acceptType,
                       String contentType,
                       boolean restClientLogging,
                       AccessTokenProvider accessTokenProvider,
                       String scopes,
                       AuthorizedHeaderRewriter authorizedHeaderRewriter, String threadPoolName, int threadPoolMaxSize, Boolean cached, RetryStrategy retryStrategy,
                       AuthClientType clientType, boolean checkScopesDuringAuth) {
        // threadPoolName, threadPoolMaxSize, cached, retryStrategy and commandFactory, all read
        // later by internal, are not declared in this class and reach it through the superclass.
        super(threadPoolName, threadPoolMaxSize, cached, retryStrategy, commandFactory);
        this.authorizedHeaderRewriter = authorizedHeaderRewriter;
        // One client is shared by all requests, so timeouts, media types and logging are fixed at
        // construction.
        client = createClient(connectTimeoutMs, readTimeoutMs, acceptType, contentType, restClientLogging);
        this.accessTokenProvider = accessTokenProvider;
        this.scopes = scopes;
        this.clientType = clientType;
        this.scopesChecker = new ScopeChecker(checkScopesDuringAuth);
    }

    @Override
    public Observable<Response> head(String target, MultivaluedMap<String, Object> headers, String command) {
        // Same as the four-argument overload with no query parameters; the cache key is still
        // derived from the target alone.
        return head(target, headers, Collections.emptyMap(), command);
    }

    @Override
    public Observable<Response> head(String target, MultivaluedMap<String, Object> headers,
                                     final Map<String, Object> queryParameters, String command) {
        // HEAD and GET use the target with its query parameters as cache key when caching is on.
        return internal(target,
                SyncInvoker::head,
                headers,
                (queryParameters != null) ? queryParameters : Collections.emptyMap(),
                command, createCacheKey(target, queryParameters));
    }

    @Override
    public Observable<Response> get(String target,
                                    MultivaluedMap<String, Object> headers,
                                    String command) {
        // Passes an empty query map, so the cache key comes from the target only.
        return get(target, headers, Collections.emptyMap(), command);
    }

    @Override
    public Observable<Response> get(String target,
                                    MultivaluedMap<String, Object> headers,
                                    final Map<String, Object> queryParameters,
                                    String command) {
        return internal(target,
                SyncInvoker::get,
                headers,
                (queryParameters != null) ? queryParameters : Collections.emptyMap(),
                command, createCacheKey(target, queryParameters));
    }

    @Override
    public <E> Observable<Response> post(String target,
                                         E entity,
                                         MultivaluedMap<String, Object> headers,
                                         String command) {
        // The entity is serialized as JSON, and no cache key is given, so the command is not
        // request-cached and a 401 retry skips cache invalidation.
        return internal(target,
                builder -> builder.post(Entity.json(entity)),
                headers,
                Collections.emptyMap(),
                 command, null);
    }

    @Override
    public Observable<Response> post(String target, Func0<Entity> entityProvider, String cacheKey, MultivaluedMap<String, Object> headers, String command) {
        // entityProvider.call() runs inside the business call, so the entity is built afresh on
        // each send, retries included; the cache key is the caller's.
        return internal(target,
                builder -> builder.post(entityProvider.call()),
                headers,
                Collections.emptyMap(),
                command, cacheKey);
    }

    @Override
    public Observable<Response> delete(String target,
                                       MultivaluedMap<String, Object> headers,
                                       String command) {
        // DELETE sends no body and is never cached.
        return internal(target,
                SyncInvoker::delete,
                headers,
                Collections.emptyMap(),
                command, null);
    }

    @Override
    public <E> Observable<Response> put(String target,
                                        E entity,
                                        MultivaluedMap<String, Object> headers,
                                        String command) {
        // PUT, like POST with an entity, is never cached.
        return internal(target, builder -> builder.put(Entity.json(entity)), headers, Collections.emptyMap(), command, null);
    }

    private Observable<Response> internal(String target,
                                          Func1<Invocation.Builder, Response> method,
                                          MultivaluedMap<String, Object> headers,
                                          Map<String, Object> queryParameters,
                                          String command,
                                          String cacheKey) {
        // A first attempt always starts with the token retry counter at 0.
        return internal(target, method, headers, queryParameters, command, 0, cacheKey);
    }

    @Override
    protected String nextHybrisHop(String currentHybrisHop) {
        // Returns the hop value unchanged rather than advancing it.
        return currentHybrisHop;
    }

    private Observable<Response> internal(String target,
                                          Func1<Invocation.Builder, Response> method,
                                          MultivaluedMap<String, Object> headers,
                                          Map<String, Object> queryParameters,
                                          String command,
                                          final int retry,
                                          String cacheKey) {
        // Headers are extended before the identity is derived, so the tenant is read from the
        // extended map; these extended headers are also the ones passed into the recursive retry.
        MultivaluedMap<String, Object> extendedHeaders = populateRequestHeaderInformation(headers);
        AuthorizationIdentity identity = getAuthorizationIdentity(extendedHeaders);
        // Nothing is sent until the token observable emits; h.getRight() is the header map
        // rewritten with that token.
        return enrichedHeadersWithToken(extendedHeaders, identity).flatMap(h -> {
            // Builds a new WebTarget on every call, so each attempt made by the retry strategy
            // applies the query parameters again.
            Func0<Response> businessCall = () -> method.call(createBusinessWebTarget(target, queryParameters).request().headers(h.getRight()));
            Func0<Response> businessCallWithRetry = () -> retryStrategy.retry(businessCall);
            LOG.trace("Calling business url : {}, headers : {}, queryParameters: {}, command : {}",
                    target, extendedHeaders, queryParameters, command);

            // The Hystrix group is the domain of the target, so calls to the same domain share a
            // group.
            HystrixCommandFactory.HystrixCommandBuilder commandBuilder =
                    commandFactory.builder()
                            .withName(command)
                            .withGroup(getDomainName(target))
                            .withThreadPool(threadPoolName)
                            .withThreadPoolMaxSize(threadPoolMaxSize);

            // on 401 the token is invalidated and the call repeated with a fresh one, up to a limit
            Supplier<Observable<Response>> retryCall = () -> {
                // The token is invalidated before the limit check, so even the final failure
                // leaves no cached token for this identity.
                accessTokenProvider.invalidateToken(identity);
                if (retry >= DEFAULT_TOKEN_ACQUIRIES_TRIES) {
                    String message = "Re-acquiring access token failed for " + retry + " times, since previous token turned out to be invalid.";
                    LOG.warn(message, "Status code 3");
                    return Observable.error(new AccessTokenRequestException(message, null));
                } else {
                    LOG.debug("Re-acquiring access token for " + retry + " time, since previous token turned out to be invalid.",
                            "Status code 3");
                    // With caching on, the cached 401 would be handed back without a send.
                    if (cached) {
                        invalidateCache(target, cacheKey, command);
                    }
                    // The recursive call goes through enrichedHeadersWithToken again, which is
                    // what fetches the replacement token.
                    return internal(target, method, extendedHeaders, queryParameters, command, retry + 1, cacheKey);
                }
            };


            if (this.cached && cacheKey != null) {
                // If createUniqueCacheKey yields an empty Optional, null is passed as the unique
                // key.
                commandBuilder = commandBuilder.withUniqueCacheKey(createUniqueCacheKey(command, cacheKey).orElse(null));
            }
            // The command observable is followed by cache(), so every subscriber shares a single
            // execution instead of each one sending the request again.
            return commandBuilder.buildCommandObservable(() -> {
                        // The response is wrapped together with the cache key and flag before the
                        // availability check sees it.
                        Response response = CachingResponse.from(businessCallWithRetry.call(), cacheKey, cached);
                        return checkBackingServiceAvailable(response, target);
            }).cache().
                    flatMap(response -> {
                Response.Status responseStatus = Response.Status.UNAUTHORIZED;
                // Only 401 starts the token retry; every other status, including 403, is emitted
                // unchanged.
                if (response.getStatus() == responseStatus.getStatusCode()) {
                    return retryCall.get();
                }
                return Observable.just(response);
            });
        });
    }

    private WebTarget createBusinessWebTarget(String target, Map<String, Object> queryParameters) {
        // queryParam returns a new WebTarget, hence the reassignment; with an empty map the plain
        // target is returned.
        WebTarget result = client.target(target);
        for (Map.Entry<String, Object> entry : queryParameters.entrySet()) {
            result = result.queryParam(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private Observable<Pair<AccessToken, MultivaluedMap<String, Object>>> enrichedHeadersWithToken(MultivaluedMap<String, Object> headers, AuthorizationIdentity identity) {
        LOG.debug("Acquiring access token for " + identity + ".");
        // Each emitted token is paired with headers rewritten to carry its value; callers use only
        // the headers half.
        return accessTokenProvider.acquireToken(identity, scopesChecker, headers).map(token -> Pair.of(token, authorizedHeaderRewriter.rewrite(token.getValue(), headers)));
    }

    private AuthorizationIdentity getAuthorizationIdentity(MultivaluedMap<String, Object> headers) {
        DefaultAuthorizationIdentity.DefaultAuthorizationContextBuilder authorizationIdentityBuilder = DefaultAuthorizationIdentity.builder();
        // The tenant is taken from the request headers.
        authorizationIdentityBuilder.withTenant(headers);

        // Scopes are added only when non-blank, so a null or whitespace scopes string leaves the
        // identity without scopes.
        if (StringUtils.isNotBlank(scopes)) {
            authorizationIdentityBuilder.withScopes(scopes);
        }

        // Marks the identity as a UI call only for UI_APPLICATION; SERVICE, the factory default,
        // gives false.
        authorizationIdentityBuilder.withUIAppCall(clientType == AuthClientType.UI_APPLICATION);
        return authorizationIdentityBuilder.build();
    }

}
